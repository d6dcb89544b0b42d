/*
 * Stands in for the host type com.atlassian.jira.project.ProjectManager so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.jira.project;

import java.util.List;

public interface ProjectManager {

    /** Null for an unknown key. */
    Project getProjectByCurrentKey(String projectKey);

    List<Project> getProjects();
}
