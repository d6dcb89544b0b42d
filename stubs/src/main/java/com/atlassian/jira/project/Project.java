/*
 * Stands in for the host type com.atlassian.jira.project.Project so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.jira.project;

import com.atlassian.jira.user.ApplicationUser;

public interface Project {

    String getKey();

    String getEmail();

    ApplicationUser getProjectLead();
}
