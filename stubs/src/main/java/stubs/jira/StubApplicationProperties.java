/*
 * Stand-in support (no host type): the host's global application properties, in memory.
 */
package stubs.jira;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.jira.config.properties.ApplicationProperties;

/** String and text entries are kept apart: a key may hold one of each. */
public class StubApplicationProperties implements ApplicationProperties {

    private final Map<String, String> strings = new ConcurrentHashMap<>();
    private final Map<String, String> texts = new ConcurrentHashMap<>();

    public void clear() {
        strings.clear();
        texts.clear();
    }

    @Override
    public String getString(String key) {
        return strings.get(key);
    }

    @Override
    public void setString(String key, String value) {
        if (value == null) {
            strings.remove(key);
        } else {
            strings.put(key, value);
        }
    }

    @Override
    public String getText(String key) {
        return texts.get(key);
    }

    @Override
    public void setText(String key, String value) {
        if (value == null) {
            texts.remove(key);
        } else {
            texts.put(key, value);
        }
    }
}
