/*
 * Reads and writes per-user string properties in Confluence user preferences, supplying the get,
 * set and remove hooks of the abstract user properties base. Every access first resolves the
 * preferences through getPrefs, which accepts only a non-null ConfluenceUser and throws
 * PropertyException otherwise. Reads return null on failure or for blank values and remove entries
 * that cannot be read as strings. Writes catch property and core exceptions and only log them, so
 * callers get no exception from a failed write.
 */
package net.brilara.snotify.confluence.common;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.AtlassianCoreException;
import com.atlassian.core.user.preferences.UserPreferences;
import com.opensymphony.module.propertyset.PropertyException;

import net.brilara.snotify.atlassian.common.properties.ASnotifyUserProperties;
import net.brilara.snotify.atlassian.common.user.IUser;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ASnotifyUserProperties} for Confluence.
 *
 */
public class SnotifyUserProperties extends ASnotifyUserProperties {
    private static final Logger log = LoggerFactory.getLogger(SnotifyUserProperties.class);
    /**
     * Instance field {@link #accessor}.
     */
    private final UserAccessor accessor;

    /**
     * Constructor.
     */
    public SnotifyUserProperties(final UserAccessor accessor) {
        this.accessor = accessor;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    protected String get(final String key, final IUser<?> authUser) {
        String out;
        try {
            // A null or non-Confluence user makes getPrefs throw PropertyException, which the next
            // catch turns into a null result.
            out = getPrefs(authUser).getString(key);
        } catch (PropertyException e) {
            log.error("Exception loading property " + key + " for " + authUser + ".", e);

            return null;
        } catch (ClassCastException e) {
            // A stored non-string value makes the read fail; the entry is removed so it does not
            // fail again, and a failure of that removal is only logged.
            log.error("Exception loading property " + key + " for " + authUser + ".", e);

            try {
                getPrefs(authUser).remove(key);
            } catch (AtlassianCoreException e1) {
                log.error("Exception removing property " + key + " for " + authUser + ".", e1);
            }

            return null;
        }

        // Blank values read as null, as if the property were unset.
        if (StringUtils.isBlank(out)) {
            log.trace("User property \"{}\" for {} is considered null.", key, authUser);

            return null;
        }

        log.trace("User property \"{}\" for {} is: {}", key, authUser, out);
        return out;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    protected void set(final String key, final String value, final IUser<?> authUser) {
        boolean test = false;
        try {
            UserPreferences prefs = getPrefs(authUser);
            try {
                // test records whether a string is stored; if reading fails, the unreadable entry
                // is removed here, so test stays false and no second removal happens below.
                test = prefs.getString(key) != null;
            } catch (Exception e) {
                log.debug("Exception getting string property " + key + " for " + authUser + ".", e);

                prefs.remove(key);
            }
            // Value null with a stored "x" removes it; value null with nothing stored does
            // nothing; a non-null value overwrites whatever string is there.
            if (value == null && test) {
                log.trace("Removing user property \"{}\" for {}.", key, authUser);

                prefs.remove(key);
            }
            if (value != null) {
                log.trace("Setting user property \"{}\" for {}: {}", key, authUser, value);

                prefs.setString(key, value);
            }

            // Only with trace logging on is the value read back; a null value means no string may
            // remain, and a mismatch is only logged.
            if (log.isTraceEnabled()) {
                Object newValue = prefs.getString(key);
                if (value == null ? newValue != null : !value.equals(newValue)) {
                    log.error("Setting of user property \"{}\" for {} failed. Expected value: \"{}\". Actual value: \"{}\"", key,
                        authUser, value, newValue);
                }
            }
        } catch (PropertyException | AtlassianCoreException e) {
            // A null or non-Confluence user ends here too, since getPrefs throws
            // PropertyException, so the write is skipped and only logged.
            log.error("Exception setting property " + key + " for " + authUser + ".", e);
        }
    }

    /**
     * Removal goes through set with null, so it also never throws these exceptions and removes
     * only a stored or unreadable value.
     */
    @Override
    protected void remove(final String key, final IUser<?> authUser) {
        set(key, null, authUser);
    }

    /**
     * Getter for {@link UserPreferences}.
     *
     * @param authUser
     *            user to use.
     * @return preferences.
     */
    private UserPreferences getPrefs(final IUser<?> authUser) {
        if (authUser == null) {
            throw new PropertyException("Can't get user preferences for 'null' user.");
        }
        if (!(authUser instanceof ConfluenceUser)) {
            throw new PropertyException("User is not a ConfluenceUser. Found instead: " + authUser);
        }

        // The preferences are looked up for the user that getActualUser returns, and the wrapped
        // core UserPreferences serve every get, set and remove.
        return accessor.getConfluenceUserPreferences(((ConfluenceUser) authUser).getActualUser()).getWrappedPreferences();
    }
}
