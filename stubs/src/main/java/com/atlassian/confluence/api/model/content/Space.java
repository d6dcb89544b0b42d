/*
 * Stand-in for the host type com.atlassian.confluence.api.model.content.Space,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.confluence.api.model.content;

/** A space. */
public class Space {

  private final String key;
  private final String name;

  public Space(final String key, final String name) {
    this.key = key;
    this.name = name;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getKey() {
    return key;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return "Space[" + key + ", " + name + "]";
  }

  /** Builds a space reference; a key alone is enough to narrow a content search. */
  public static class Builder {

    private String key;

    public Builder key(final String spaceKey) {
      key = spaceKey;
      return this;
    }

    public Space build() {
      return new Space(key, null);
    }
  }
}
