/*
 * Stand-in for the host type com.atlassian.confluence.api.model.content.Content,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.content.id.ContentId;

/** A content object (a page) in a space. */
public class Content {

  private final ContentId id;
  private final ContentType type;
  private final String title;
  private final Space space;

  public Content(final ContentId id, final ContentType type, final String title, final Space space) {
    this.id = id;
    this.type = type;
    this.title = title;
    this.space = space;
  }

  public ContentId getId() {
    return id;
  }

  public ContentType getType() {
    return type;
  }

  public String getTitle() {
    return title;
  }

  public Space getSpace() {
    return space;
  }

  @Override
  public String toString() {
    return "Content[" + id + ", " + type + ", " + title + ", " + space.getKey() + "]";
  }
}
