/*
 * Set-up of the Confluence stand-ins (no host type): one object per host component for the JVM,
 * registered in the stand-in com.atlassian.sal.api.component.ComponentLocator, for tests and the example.
 */
package stubs.confluence;

import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.user.GroupManager;

import java.util.Locale;

import stubs.common.StubDirectories;
import stubs.common.StubMailServerManager;

/**
 * The code copies some components into static fields when its classes load, so the objects stay the
 * same for the JVM: call {@link #install} once before the code runs and {@link #reset} between tests.
 * Other host components can be registered with {@link ComponentLocator#register}.
 */
public final class ConfluenceHost {

  public static final MemoryPluginSettingsFactory PLUGIN_SETTINGS = new MemoryPluginSettingsFactory();
  public static final MemoryUserAccessor USERS = new MemoryUserAccessor();
  public static final MemoryGroupManager GROUPS = new MemoryGroupManager();
  public static final MemoryLocaleManager LOCALES = new MemoryLocaleManager();
  public static final MemoryGlobalSettingsManager GLOBAL_SETTINGS = new MemoryGlobalSettingsManager();
  public static final MemoryContent CONTENT = new MemoryContent();
  public static final StubDirectories DIRECTORIES = new StubDirectories();
  public static final StubMailServerManager MAIL_SERVERS = new StubMailServerManager();

  private ConfluenceHost() {
  }

  /** Registers the objects above, and texts from the named message bundles (e.g. "i18n/mailer"). */
  public static void install(final String... i18nBaseNames) {
    ComponentLocator.register(PluginSettingsFactory.class, null, PLUGIN_SETTINGS);
    ComponentLocator.register(UserAccessor.class, null, USERS);
    ComponentLocator.register(GroupManager.class, null, GROUPS);
    ComponentLocator.register(LocaleManager.class, null, LOCALES);
    ComponentLocator.register(GlobalSettingsManager.class, null, GLOBAL_SETTINGS);
    ComponentLocator.register(I18NBeanFactory.class, null, new BundleI18NBeanFactory(i18nBaseNames));
    ComponentLocator.register(ContentService.class, "apiContentService", new MemoryContentService(CONTENT));
    ComponentLocator.register(SpaceService.class, "apiSpaceService", new MemorySpaceService(CONTENT));
    ComponentLocator.register(CrowdDirectoryService.class, null, DIRECTORIES.asCrowdDirectoryService());
    ComponentLocator.register(MailServerManager.class, null, MAIL_SERVERS);
  }

  /**
   * Empties settings, users, groups, spaces, pages and directories; English site locale, no base URL,
   * no default SMTP server, no thread user.
   */
  public static void reset() {
    PLUGIN_SETTINGS.clear();
    USERS.clear();
    GROUPS.clear();
    LOCALES.setSiteDefaultLocale(Locale.ENGLISH);
    GLOBAL_SETTINGS.getGlobalSettings().setBaseUrl(null);
    CONTENT.clear();
    DIRECTORIES.clear();
    MAIL_SERVERS.setDefaultSMTPMailServer(null);
    AuthenticatedUserThreadLocal.set(null);
  }
}
