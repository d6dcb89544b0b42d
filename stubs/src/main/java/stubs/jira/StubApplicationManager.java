/*
 * Stand-in support (no host type): the host's installed applications, in memory.
 */
package stubs.jira;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.application.api.Application;
import com.atlassian.application.api.ApplicationKey;
import com.atlassian.application.api.ApplicationManager;

import io.atlassian.fugue.Option;

public class StubApplicationManager implements ApplicationManager {

    private final Map<ApplicationKey, Application> applications = new ConcurrentHashMap<>();

    /** Set-up: the application of this key is installed. */
    public void install(String key) {
        ApplicationKey applicationKey = ApplicationKey.valueOf(key);
        // This application holds only its key's text, unlike Jira's Application, which also
        // reports its key, name and version.
        applications.put(applicationKey, new Application() {
            @Override
            public String toString() {
                return applicationKey.toString();
            }
        });
    }

    public void clear() {
        applications.clear();
    }

    @Override
    public Option<Application> getApplication(ApplicationKey key) {
        return Option.option(applications.get(key));
    }
}
