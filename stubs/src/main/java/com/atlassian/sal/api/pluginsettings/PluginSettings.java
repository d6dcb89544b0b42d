/*
 * Stand-in for the host type com.atlassian.sal.api.pluginsettings.PluginSettings,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {

  Object get(String key);

  Object put(String key, Object value);

  Object remove(String key);
}
