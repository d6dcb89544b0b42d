/*
 * Stands in for the host type com.atlassian.jira.component.ComponentAccessor so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.jira.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;

import stubs.jira.NoPluginLicenseManager;

/**
 * Static component registry. Set-up code fills it with {@link #register(Class, Object)}; the typed
 * getters read the same map, so every route hands out the same object.
 */
public final class ComponentAccessor {

    private static final Map<Class<?>, Object> COMPONENTS = new ConcurrentHashMap<>();

    private ComponentAccessor() {
    }

    /**
     * Set-up: makes {@code component} the one behind {@code type}; null removes the entry. The licence manager can only be
     * the one that never has a licence.
     */
    public static <T> void register(Class<T> type, T component) {
        // The host's ComponentAccessor has no register method; there the components come from the
        // host's container.
        if (type == PluginLicenseManager.class && !(component instanceof NoPluginLicenseManager)) {
            throw new IllegalArgumentException("Outside the host there is never a licence: only NoPluginLicenseManager");
        }
        if (component == null) {
            COMPONENTS.remove(type);
        } else {
            COMPONENTS.put(type, component);
        }
    }

    /** Null when nothing is registered for the type. */
    public static <T> T getComponent(Class<T> type) {
        return type.cast(COMPONENTS.get(type));
    }

    public static ApplicationProperties getApplicationProperties() {
        return getComponent(ApplicationProperties.class);
    }

    public static UserPropertyManager getUserPropertyManager() {
        return getComponent(UserPropertyManager.class);
    }

    public static I18nHelper.BeanFactory getI18nHelperFactory() {
        return getComponent(I18nHelper.BeanFactory.class);
    }

    public static ProjectManager getProjectManager() {
        return getComponent(ProjectManager.class);
    }

    public static IssueManager getIssueManager() {
        return getComponent(IssueManager.class);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponent(JiraAuthenticationContext.class);
    }

    public static MailServerManager getMailServerManager() {
        return getComponent(MailServerManager.class);
    }

    public static GroupManager getGroupManager() {
        return getComponent(GroupManager.class);
    }

    public static LocaleManager getLocaleManager() {
        return getComponent(LocaleManager.class);
    }

    public static UserManager getUserManager() {
        return getComponent(UserManager.class);
    }
}
