/*
 * Keeps per-user settings in the PropertySet that Jira's UserPropertyManager provides for an
 * ApplicationUser, on behalf of the shared base class. Every operation first resolves that
 * PropertySet through getProps. A JiraUser is unwrapped there, and an AtlassianUser is matched to
 * its ApplicationUser by name and directory. Short values use the string calls and long values the
 * text calls, and writing null removes the key. The text and setter methods log PropertyException
 * instead of throwing it, while get, set and remove let it reach the caller.
 */
package net.brilara.snotify.jira.common;

import com.atlassian.crowd.model.user.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.module.propertyset.DuplicatePropertyKeyException;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.PropertySet;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ASnotifyUserProperties;
import net.brilara.snotify.atlassian.common.user.AtlassianUser;
import net.brilara.snotify.atlassian.common.user.IUser;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class SnotifyUserProperties extends ASnotifyUserProperties {

    private static final Logger log = LoggerFactory.getLogger(SnotifyUserProperties.class);

    @ComponentImport
    private UserPropertyManager manager;

    @Autowired
    public SnotifyUserProperties(UserPropertyManager manager) {
        this.manager = manager;
    }

    @Override
    protected String get(String key, IUser<?> user) throws Exception {
        return getProps(user).getString(key);
    }

    @Override
    protected void set(String key, String value, IUser<?> user) throws Exception {
        getProps(user).setString(key, value);
    }

    @Override
    protected void remove(String key, IUser<?> user) throws Exception {
        getProps(user).remove(key);
    }

    /**
     * A key counts as present when either its string form or its text form is non-null for this
     * user. A null property is logged with a stack trace and answered with false.
     */
    @Override
    public boolean hasKey(EProperty prop, IUser<?> user) {
        if (prop == null) {
            log.error("Given property was null.", new NullPointerException());
            return false;
        } else {
            return getString(prop.getKey(), user) != null || getUnlimitedString(prop.getKey(), user) != null;
        }
    }

    /**
     * Blank text counts as absent, so an empty or whitespace-only value gives null. A
     * PropertyException is logged and also gives null; this includes the one getProps throws for
     * an unsupported user or for an AtlassianUser without an ApplicationUser.
     */
    @Override
    protected String getUnlimitedString(String key, IUser<?> user) {
        String value;
        try {
            value = getProps(user).getText(key);
        } catch (PropertyException e) {
            log.error("Property exception loading property " + key + " for " + user + ".", e);
            return null;
        }
        if (StringUtils.isBlank(value)) {
            log.trace("User property \"{}\" for {} is considered null.", key, user);
            return null;
        } else {
            log.trace("User property \"{}\" for {} is: {}", key, user, value);
            return value;
        }
    }

    /**
     * A null value deletes the key, checking existence first so that a missing key is a no-op. If
     * the key already exists in a conflicting form, DuplicatePropertyKeyException is caught, the
     * old entry is removed and the value is written again. With trace logging on, the value is
     * read back and a mismatch is logged as an error. A PropertyException, including one from
     * getProps, is logged and not rethrown.
     */
    @Override
    protected void setString(String key, String value, IUser<?> user) {
        try {
            PropertySet props = getProps(user);
            if (value == null) {
                log.trace("Removing user property \"{}\" for {}.", key, user);
                if (props.exists(key)) {
                    props.remove(key);
                }
            } else {
                try {
                    log.trace("Setting user property \"{}\" for {}: {}", key, user, value);
                    props.setString(key, value);
                } catch (DuplicatePropertyKeyException e) {
                    log.debug("Exception setting user property " + key + " for " + user + ".", e);
                    props.remove(key);
                    props.setString(key, value);
                }
            }
            if (log.isTraceEnabled()) {
                String newValue = props.getString(key);
                if (value == null ? newValue != null : !value.equals(newValue)) {
                    log.error("Setting of user property \"{}\" for {} failed. Expected value: \"{}\". Actual value: \"{}\"", key, user, value, newValue);
                }
            }
        } catch (PropertyException e) {
            log.error("Property exception setting user property " + key + " for " + user + ".", e);
        }
    }

    /**
     * Takes the same steps as setString but with setText and getText, the unlimited form,
     * including the read-back check.
     */
    @Override
    protected void setUnlimitedString(String key, String value, IUser<?> user) {
        try {
            PropertySet props = getProps(user);
            if (value == null) {
                log.trace("Removing user property \"{}\" for {}.", key, user);
                if (props.exists(key)) {
                    props.remove(key);
                }
            } else {
                try {
                    log.trace("Setting user property \"{}\" for {}: {}", key, user, value);
                    props.setText(key, value);
                } catch (DuplicatePropertyKeyException e) {
                    log.debug("Exception setting user property " + key + " for " + user + ".", e);
                    props.remove(key);
                    props.setText(key, value);
                }
            }
            if (log.isTraceEnabled()) {
                String newValue = props.getText(key);
                if (value == null ? newValue != null : !value.equals(newValue)) {
                    log.error("Setting of user property \"{}\" for {} failed. Expected value: \"{}\". Actual value: \"{}\"", key, user, value, newValue);
                }
            }
        } catch (PropertyException e) {
            log.error("Property exception setting property " + key + " for user " + user + ".", e);
        }
    }

    /**
     * Only JiraUser and AtlassianUser are handled. Any other type, or null, ends in a
     * PropertyException that names the class; for null the message is "Cannot handle user (null):
     * null".
     */
    private PropertySet getProps(IUser<?> user) {
        if (user instanceof JiraUser) {
            return getManager().getPropertySet(getUser((JiraUser) user));
        }
        if (user instanceof AtlassianUser) {
            return getManager().getPropertySet(getUser((AtlassianUser) user));
        }
        throw new PropertyException("Cannot handle user (" + (user == null ? null : user.getClass().getSimpleName()) + "): " + user);
    }

    private ApplicationUser getUser(JiraUser user) {
        return user.getActualUser();
    }

    /**
     * Looks up the ApplicationUser by the Crowd user's name within its directory id. No match
     * throws PropertyException instead of returning null, so callers never get a property set for
     * an unknown user.
     */
    private ApplicationUser getUser(AtlassianUser user) {
        User actualUser = user.getActualUser();
        ApplicationUser appUser = ComponentAccessor.getUserManager().findUserInDirectory(actualUser.getName(), actualUser.getDirectoryId());
        if (appUser != null) {
            return appUser;
        } else {
            throw new PropertyException("Could not find corresponding ApplicationUser for: " + actualUser);
        }
    }

    /**
     * Fetches the manager from ComponentAccessor once if injection left it null, then reuses the
     * stored instance.
     */
    private UserPropertyManager getManager() {
        if (manager == null) {
            log.trace("Injection of UserPropertyManager failed. Loading manually.");
            manager = ComponentAccessor.getUserPropertyManager();
        }
        return manager;
    }

}
