/*
 * In-memory implementation of the host interface com.atlassian.confluence.setup.settings.GlobalSettingsManager,
 * so the code runs outside the host.
 */
package stubs.confluence;

import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.setup.settings.Settings;

/** One settings object; set-up sets its base URL. */
public class MemoryGlobalSettingsManager implements GlobalSettingsManager {

  private final Settings settings = new Settings();

  @Override
  public Settings getGlobalSettings() {
    return settings;
  }
}
