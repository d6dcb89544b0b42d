/*
 * Stands in for the host type com.atlassian.jira.issue.IssueManager so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.jira.issue;

public interface IssueManager {

    /** Null for an unknown key. */
    MutableIssue getIssueByCurrentKey(String key);
}
