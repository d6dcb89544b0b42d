/*
 * Stands in for the host type com.atlassian.jira.security.groups.GroupManager so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.jira.security.groups;

import com.atlassian.jira.user.ApplicationUser;

public interface GroupManager {

    boolean groupExists(String groupName);

    boolean isUserInGroup(ApplicationUser user, String groupName);
}
