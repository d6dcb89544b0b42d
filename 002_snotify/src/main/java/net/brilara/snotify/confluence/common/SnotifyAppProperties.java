/*
 * Stores and reads plugin-wide string properties in the SAL global plugin settings, filling the
 * get, set and remove hooks of the abstract app properties base. Reads turn blank values into null
 * and drop entries whose stored object is not a string. Writes first clear the old entry when it
 * is being unset or is not a string, then store the new value. Removal is a write of null, and
 * with trace logging on each write is read back and a mismatch is logged as an error.
 */
package net.brilara.snotify.confluence.common;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import net.brilara.snotify.atlassian.common.properties.ASnotifyAppProperties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Snotify app properties.
 *
 */
public class SnotifyAppProperties extends ASnotifyAppProperties {
    private static final Logger log = LoggerFactory.getLogger(SnotifyAppProperties.class);
    /**
     * Instance field {@link #factory}.
     */
    private final PluginSettingsFactory factory;

    /**
     * Constructor for {@link SnotifyAppProperties}.
     *
     */
    public SnotifyAppProperties(final PluginSettingsFactory factory) {
        this.factory = factory;
    }

    /** Global settings, fresh per call (plugin settings are not thread-safe). */
    private PluginSettings settings() {
        return factory.createGlobalSettings();
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    protected String get(final String key) {
        String out;
        try {
            // The cast throws if the stored object is not a String; that entry is then removed so
            // later reads find nothing instead of failing again.
            out = (String) settings().get(key);
        } catch (ClassCastException e) {
            log.error("ClassCastException loading application property " + key + ".", e);
            settings().remove(key);

            return null;
        }

        // Blank counts as unset: a stored "  " is returned as null.
        if (StringUtils.isBlank(out)) {
            log.trace("App property \"{}\" is considered null.", key);

            return null;
        }

        log.trace("App property \"{}\" is: {}", key, out);
        return out;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    protected void set(final String key, final String value) {
        Object oldValue = settings().get(key);
        // Old "a" with new "b" skips this removal and the put overwrites; an old non-string such
        // as an Integer is removed before the put; a new null removes any old value.
        if (oldValue != null && (value == null || !(oldValue instanceof String))) {
            log.trace("Removing app property \"{}\".", key);
            settings().remove(key);
        }

        if (value != null) {
            log.trace("Setting app property \"{}\" to: {}", key, value);
            settings().put(key, value);
        }

        if (log.isTraceEnabled()) {
            Object newValue = settings().get(key);
            if (value == null ? newValue != null : !value.equals(newValue)) {
                log.error("Setting of app property \"{}\" failed. Expected value: \"{}\". Actual value: \"{}\"", key, value, newValue);
            }
        }
    }

    /**
     * Removal is a write of null, so it goes through the same old-value handling and trace
     * read-back.
     */
    @Override
    protected void remove(final String key) {
        set(key, null);
    }
}
