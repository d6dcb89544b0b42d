/*
 * Stands in for the host type com.atlassian.jira.user.ApplicationUser so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

public interface ApplicationUser {

    String getKey();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();

    long getDirectoryId();

    User getDirectoryUser();
}
