/*
 * Stand-in for the host type com.atlassian.sal.api.pluginsettings.PluginSettingsFactory,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {

  PluginSettings createGlobalSettings();

  PluginSettings createSettingsForKey(String key);
}
