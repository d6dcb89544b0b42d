/*
 * Stand-in support (no host type): the one stand-in host of the JVM: its in-memory services and their registration.
 */
package stubs.jira;

import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.upm.api.license.PluginLicenseManager;

import com.atlassian.application.api.ApplicationManager;
import com.atlassian.cache.CacheFactory;
import com.atlassian.cache.CacheManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.MailServerManager;

import stubs.common.StubCacheManager;
import stubs.common.StubDirectories;
import stubs.common.StubEventPublisher;
import stubs.common.StubMailServerManager;

/**
 * The services are made once per JVM (code copies registry entries into static fields at class load),
 * so tests call {@link #install()} before touching the add-on and {@link #reset()} between tests,
 * which empties the services but keeps the objects.
 */
public final class JiraHost {

    public static final StubUsers USERS = new StubUsers();
    public static final StubI18n I18N = new StubI18n();
    public static final StubAuthenticationContext AUTH = new StubAuthenticationContext(I18N);
    public static final StubApplicationProperties APP_PROPERTIES = new StubApplicationProperties();
    public static final StubProjects PROJECTS = new StubProjects();
    public static final StubDirectories DIRECTORIES = new StubDirectories();
    public static final StubMailServerManager MAIL = new StubMailServerManager();
    public static final StubCacheManager CACHES = new StubCacheManager();
    public static final StubEventPublisher EVENTS = new StubEventPublisher();
    public static final StubApplicationManager APPLICATIONS = new StubApplicationManager();
    public static final StubBuildUtilsInfo BUILD = new StubBuildUtilsInfo();
    public static final StubXsrfTokenGenerator XSRF = new StubXsrfTokenGenerator();
    public static final StubWebSudoManager WEB_SUDO = new StubWebSudoManager();
    public static final NoPluginLicenseManager LICENSES = new NoPluginLicenseManager();

    private JiraHost() {
    }

    /** Registers every service in the component registry (again: harmless). */
    public static void install() {
        ComponentAccessor.register(UserManager.class, USERS);
        ComponentAccessor.register(UserSearchService.class, USERS);
        ComponentAccessor.register(UserPropertyManager.class, USERS);
        ComponentAccessor.register(GroupManager.class, USERS);
        ComponentAccessor.register(I18nHelper.BeanFactory.class, I18N);
        ComponentAccessor.register(LocaleManager.class, I18N);
        ComponentAccessor.register(JiraAuthenticationContext.class, AUTH);
        ComponentAccessor.register(ApplicationProperties.class, APP_PROPERTIES);
        ComponentAccessor.register(ProjectManager.class, PROJECTS);
        ComponentAccessor.register(IssueManager.class, PROJECTS);
        ComponentAccessor.register(ProjectPropertyService.class, PROJECTS);
        ComponentAccessor.register(DirectoryManager.class, DIRECTORIES);
        ComponentAccessor.register(MailServerManager.class, MAIL);
        MailFactory.register(MAIL);
        ComponentAccessor.register(CacheManager.class, CACHES);
        ComponentAccessor.register(CacheFactory.class, CACHES);
        ComponentAccessor.register(EventPublisher.class, EVENTS);
        ComponentAccessor.register(ApplicationManager.class, APPLICATIONS);
        ComponentAccessor.register(BuildUtilsInfo.class, BUILD);
        ComponentAccessor.register(XsrfTokenGenerator.class, XSRF);
        ComponentAccessor.register(WebSudoManager.class, WEB_SUDO);
        ComponentAccessor.register(PluginLicenseManager.class, LICENSES);
    }

    /**
     * Empties every service, logs the current thread out and ends its request context. Set-up values (bundle names), the
     * cache objects (emptied) and the event listeners (they unregister themselves) stay.
     */
    public static void reset() {
        USERS.clear();
        APP_PROPERTIES.clear();
        PROJECTS.clear();
        DIRECTORIES.clear();
        MAIL.setDefaultSMTPMailServer(null);
        CACHES.clear();
        APPLICATIONS.clear();
        StubWeb.leave();
        AUTH.setLoggedInUser(null);
    }
}
