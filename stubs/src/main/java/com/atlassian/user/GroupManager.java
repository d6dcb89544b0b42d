/*
 * Stand-in for the host type com.atlassian.user.GroupManager,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.user;

public interface GroupManager {

  /** The group of that name, or null if there is none. */
  Group getGroup(String groupName) throws EntityException;

  boolean hasMembership(Group group, User user) throws EntityException;
}
