/*
 * Stand-in for the host type com.atlassian.confluence.setup.settings.GlobalSettingsManager,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.confluence.setup.settings;

public interface GlobalSettingsManager {

  Settings getGlobalSettings();
}
