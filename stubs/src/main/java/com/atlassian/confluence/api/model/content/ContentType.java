/*
 * Stand-in for the host type com.atlassian.confluence.api.model.content.ContentType,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.confluence.api.model.content;

/** Kind of content. */
public class ContentType {

  /**
   * Only pages exist here; the host's ContentType also has blog posts.
   */
  public static final ContentType PAGE = new ContentType("page");

  private final String type;

  private ContentType(final String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return type;
  }
}
