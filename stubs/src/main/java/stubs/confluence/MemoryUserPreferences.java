/*
 * In-memory implementation of the host interface com.atlassian.core.user.preferences.UserPreferences,
 * so the code runs outside the host.
 */
package stubs.confluence;

import com.atlassian.core.user.preferences.UserPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One user's preferences as a map; setting null removes the entry. */
public class MemoryUserPreferences implements UserPreferences {

  private final Map<String, String> values = new ConcurrentHashMap<>();

  @Override
  public String getString(final String key) {
    return values.get(key);
  }

  @Override
  public void setString(final String key, final String value) {
    if (value == null) {
      values.remove(key);
    } else {
      values.put(key, value);
    }
  }

  @Override
  public void remove(final String key) {
    values.remove(key);
  }
}
