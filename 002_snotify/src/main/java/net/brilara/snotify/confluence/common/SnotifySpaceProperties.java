/*
 * Keeps string properties per space in SAL plugin settings, each space key getting its own
 * settings scope from the factory, and supplies the get, set and remove hooks of the abstract
 * project properties base. The projectName the base passes is used directly as that key. Reads
 * return null for blank values and drop entries that are not strings. Writes clear the old entry
 * when unsetting or when it holds a non-string, then put the new value, and removal is a write of
 * null.
 */
package net.brilara.snotify.confluence.common;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import net.brilara.snotify.atlassian.common.properties.ASnotifyProjectProperties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Space properties implementation.
 * 
 * @see ASnotifyProjectProperties
 *
 */
public class SnotifySpaceProperties extends ASnotifyProjectProperties {
    private static final Logger log = LoggerFactory.getLogger(SnotifySpaceProperties.class);
    /**
     * Instance field {@link #factory}.
     */
    private final PluginSettingsFactory factory;

    /**
     * Constructor.
     */
    public SnotifySpaceProperties(final PluginSettingsFactory factory) {
        this.factory = factory;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    protected String get(String key, String projectName) {
        // A new settings scope is made on each call, and this one serves both the read and the
        // removal in the catch.
        PluginSettings context = getContext(projectName);
        String out;
        try {
            // A stored object that is not a String makes this cast throw; the entry is removed so
            // the next read returns null without an error.
            out = (String) context.get(key);
        } catch (ClassCastException e) {
            log.error("ClassCastException loading project property " + key + " for project " + String.valueOf(projectName) + ".", e);
            context.remove(key);

            return null;
        }

        // Blank or whitespace-only values read as null, so storing "" looks the same to callers as
        // storing nothing.
        if (StringUtils.isBlank(out)) {
            log.trace("Project property \"{}\" for project {} is considered null.", key, projectName);

            return null;
        }

        log.trace("Project property \"{}\" for project {} is: {}", key, projectName, out);
        return out;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    protected void set(String key, String value, String projectName) {
        final PluginSettings context = getContext(projectName);

        Object oldValue = context.get(key);
        // Remove the old value when clearing it or when it is not a string
        if (oldValue != null && (value == null || !(oldValue instanceof String))) {
            log.trace("Removing project property \"{}\" for project {}.", key, projectName);
            context.remove(key);
        }

        if (value != null) {
            log.trace("Setting app property \"{}\" for project {} to: {}", key, projectName, value);
            context.put(key, value);
        }

        // Only with trace logging on is the value read back; a null value means the key must now
        // be absent, and a mismatch is logged, never thrown.
        if (log.isTraceEnabled()) {
            Object newValue = context.get(key);
            if (value == null ? newValue != null : !value.equals(newValue)) {
                log.error("Setting of app property \"{}\" for project {} failed. Expected value: \"{}\". Actual value: \"{}\"", key, projectName, value,
                    newValue);
            }
        }
    }

    /**
     * Creates the settings for the given space.
     *
     * @param spaceKey
     * @return the context
     */
    private PluginSettings getContext(final String spaceKey) {
        // createSettingsForKey scopes entries by the given key, so the same property key in two
        // spaces holds two separate values.
        return factory.createSettingsForKey(spaceKey);
    }

    /**
     * Removal is a write of null, so an existing value of any type is removed and nothing is put.
     */
    @Override
    protected void remove(String key, String projectName) {
        set(key, null, projectName);
    }
}
