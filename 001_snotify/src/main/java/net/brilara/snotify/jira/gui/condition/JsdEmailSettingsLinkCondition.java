/*
 * Shows the link to the email encryption settings based on app properties alone. Lite mode always
 * shows it. Otherwise the configured encryption type priority decides which of the two overwrite
 * permission flags count.
 */
package net.brilara.snotify.jira.gui.condition;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.enums.EEncryptionTypePriority;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;

import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings("boxing")
public class JsdEmailSettingsLinkCondition implements Condition {
  private final ISnotifyAppProperties appProps;

  @Autowired
  public JsdEmailSettingsLinkCondition(final ISnotifyAppProperties appProps) {
    this.appProps = appProps;
  }

  @Override
  public void init(final Map<String, String> params) throws PluginParseException {
    // No initialization needed
  }

  @Override
  public boolean shouldDisplay(final Map<String, Object> context) {
    // Lite mode returns before the priority is read, so neither overwrite flag matters in that
    // mode.
    if (appProps.getBoolean(EProperty.LITE_MODE)) {
      return true;
    }

    switch (appProps.getEnum(EProperty.ENCRYPTION_TYPE_PRIORITY, EEncryptionTypePriority.class)) {
      case PGP_ONLY:
        return appProps.getBoolean(EProperty.ALLOW_JSD_PGP_PUBLIC_KEY_OVERWRITE);
      // The two mixed priorities share one rule: either permission is enough, e.g. PGP overwrite
      // off and S/MIME overwrite on still shows the link.
      case PGP_PREFERRED:
      case SMIME_PREFERRED:
        return appProps.getBoolean(EProperty.ALLOW_JSD_PGP_PUBLIC_KEY_OVERWRITE)
            || appProps.getBoolean(EProperty.ALLOW_JSD_SMIME_CERTIFICATE_OVERWRITE);
      case SMIME_ONLY:
        return appProps.getBoolean(EProperty.ALLOW_JSD_SMIME_CERTIFICATE_OVERWRITE);
      // Any priority not handled above hides the link.
      default:
        return false;
    }
  }
}
