/*
 * Stand-in for the host type com.atlassian.confluence.user.UserAccessor,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.confluence.user;

import com.atlassian.user.EntityException;
import com.atlassian.user.User;
import com.atlassian.user.search.query.Query;

import java.util.List;

public interface UserAccessor {

  List<User> findUsersAsList(Query<User> query) throws EntityException;

  ConfluenceUserPreferences getConfluenceUserPreferences(User user);

  /** The user of that name, or null if there is none. */
  ConfluenceUser getUserByName(String name);
}
