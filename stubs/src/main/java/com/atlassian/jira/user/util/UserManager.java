/*
 * Stands in for the host type com.atlassian.jira.user.util.UserManager so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager {

    /** Null when the directory holds no user of that name. */
    ApplicationUser findUserInDirectory(String userName, Long directoryId);
}
