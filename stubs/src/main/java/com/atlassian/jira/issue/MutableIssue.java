/*
 * Stands in for the host type com.atlassian.jira.issue.MutableIssue so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.jira.issue;

import com.atlassian.jira.project.Project;

public interface MutableIssue {

    Project getProjectObject();
}
