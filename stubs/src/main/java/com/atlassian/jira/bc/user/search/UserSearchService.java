/*
 * Stands in for the host type com.atlassian.jira.bc.user.search.UserSearchService so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.jira.bc.user.search;

import com.atlassian.jira.user.ApplicationUser;

public interface UserSearchService {

    Iterable<ApplicationUser> findUsersByEmail(String email);
}
