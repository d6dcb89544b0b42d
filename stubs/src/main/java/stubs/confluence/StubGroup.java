/*
 * Stand-in group of the Confluence host (implements com.atlassian.user.Group),
 * so the code runs outside the host; MemoryGroupManager holds it.
 */
package stubs.confluence;

import com.atlassian.user.Group;

/** A group, known by its name. */
public class StubGroup implements Group {

  private final String name;

  public StubGroup(final String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
