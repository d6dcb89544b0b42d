/*
 * Creates one app, one user and one space properties object in a static initializer, and the
 * getters return these same instances on every call. App and space properties share the
 * PluginSettingsFactory, while user properties are backed by the UserAccessor.
 */
package net.brilara.snotify.confluence.mailer.util;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyProjectProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.confluence.common.SnotifyAppProperties;
import net.brilara.snotify.confluence.common.SnotifySpaceProperties;
import net.brilara.snotify.confluence.common.SnotifyUserProperties;

public class PropertiesUtil {

    private static final ISnotifyAppProperties appProps;
    private static final ISnotifyUserProperties userProps;
    private static final ISnotifyProjectProperties spaceProps;

    static {
        // The lookups run when the class is first initialized, so the first getter call must come
        // after the components are available; an exception here fails class initialization.
        final PluginSettingsFactory factory = ComponentLocator.getComponent(PluginSettingsFactory.class);
        appProps = new SnotifyAppProperties(factory);
        userProps = new SnotifyUserProperties(ComponentLocator.getComponent(UserAccessor.class));
        spaceProps = new SnotifySpaceProperties(factory);
    }

    public static final ISnotifyAppProperties getAppProps() {
        return appProps;
    }

    public static final ISnotifyUserProperties getUserProps() {
        return userProps;
    }

    public static final ISnotifyProjectProperties getSpaceProps() {
        return spaceProps;
    }
}
