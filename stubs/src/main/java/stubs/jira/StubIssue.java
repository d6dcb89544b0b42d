/*
 * Stand-in support (no host type): an issue of the stand-in host.
 */
package stubs.jira;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;

public class StubIssue implements MutableIssue {

    private final String key;
    private final Project project;

    public StubIssue(String key, Project project) {
        this.key = key;
        this.project = project;
    }

    public String getKey() {
        return key;
    }

    @Override
    public Project getProjectObject() {
        return project;
    }
}
