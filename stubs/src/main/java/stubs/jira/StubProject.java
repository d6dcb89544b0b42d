/*
 * Stand-in support (no host type): a project of the stand-in host.
 */
package stubs.jira;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public class StubProject implements Project {

    private final String key;
    private final ApplicationUser projectLead;
    private volatile String email;

    public StubProject(String key, ApplicationUser projectLead) {
        this.key = key;
        this.projectLead = projectLead;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public ApplicationUser getProjectLead() {
        return projectLead;
    }

    /** The project's sender address; null when it has none. */
    @Override
    public String getEmail() {
        return email;
    }

    public StubProject setEmail(String email) {
        this.email = email;
        return this;
    }

    @Override
    public String toString() {
        return key;
    }
}
