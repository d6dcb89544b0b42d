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
import com.atlassian.jira.util.I18nHelper;

import stubs.common.StubDirectories;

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
    }

    /** Empties every service and logs the current thread out; set-up values (bundle name, locale) stay. */
    public static void reset() {
        USERS.clear();
        APP_PROPERTIES.clear();
        PROJECTS.clear();
        DIRECTORIES.clear();
        AUTH.setLoggedInUser(null);
    }
}
