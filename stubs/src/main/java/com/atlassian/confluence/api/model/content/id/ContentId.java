/*
 * Stand-in for the host type com.atlassian.confluence.api.model.content.id.ContentId,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.confluence.api.model.content.id;

/** Id of a content object. */
public final class ContentId {

  private final long id;

  private ContentId(final long id) {
    this.id = id;
  }

  public static ContentId of(final long id) {
    return new ContentId(id);
  }

  /** Parses the decimal id. */
  public static ContentId valueOf(final String id) {
    return new ContentId(Long.parseLong(id));
  }

  public long asLong() {
    return id;
  }

  @Override
  public boolean equals(final Object obj) {
    return obj instanceof ContentId && ((ContentId) obj).id == id;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(id);
  }

  @Override
  public String toString() {
    return String.valueOf(id);
  }
}
