/*
 * Stand-in support (no host type): the host's build information: its version, given by set-up.
 */
package stubs.jira;

import com.atlassian.jira.util.BuildUtilsInfo;

public class StubBuildUtilsInfo implements BuildUtilsInfo {

    /**
     * Gives null until setVersion is called, unlike Jira, which always reports its own build
     * version.
     */
    private volatile String version;

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String getVersion() {
        return version;
    }
}
