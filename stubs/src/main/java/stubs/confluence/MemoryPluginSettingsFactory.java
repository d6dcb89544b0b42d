/*
 * In-memory implementation of the host interfaces com.atlassian.sal.api.pluginsettings.PluginSettingsFactory
 * and PluginSettings, so the code runs outside the host.
 */
package stubs.confluence;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One global map and one map per key (e.g. a space key); each settings object reads and writes its map. */
public class MemoryPluginSettingsFactory implements PluginSettingsFactory {

  private final Map<String, Object> global = new ConcurrentHashMap<>();
  private final Map<String, Map<String, Object>> byKey = new ConcurrentHashMap<>();

  /** Set-up: removes all stored settings. */
  public void clear() {
    global.clear();
    byKey.clear();
  }

  @Override
  public PluginSettings createGlobalSettings() {
    return new MapPluginSettings(global);
  }

  @Override
  public PluginSettings createSettingsForKey(final String key) {
    return new MapPluginSettings(byKey.computeIfAbsent(key, k -> new ConcurrentHashMap<>()));
  }

  /** Settings over one map; putting null removes the entry. */
  private static final class MapPluginSettings implements PluginSettings {

    private final Map<String, Object> values;

    MapPluginSettings(final Map<String, Object> values) {
      this.values = values;
    }

    @Override
    public Object get(final String key) {
      return values.get(key);
    }

    @Override
    public Object put(final String key, final Object value) {
      // Any value type is stored here; SAL's PluginSettings accepts only String, List, Properties
      // or Map values and throws IllegalArgumentException for other types.
      return value == null ? values.remove(key) : values.put(key, value);
    }

    @Override
    public Object remove(final String key) {
      return values.remove(key);
    }
  }
}
