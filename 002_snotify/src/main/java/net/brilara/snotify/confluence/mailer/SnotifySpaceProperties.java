package net.brilara.snotify.confluence.mailer;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.sal.api.component.ComponentLocator;

import net.brilara.snotify.atlassian.common.ASnotifyProjectProperties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Space properties implementation.
 * 
 * @see ASnotifyProjectProperties
 *
 */
@Component
public class SnotifySpaceProperties extends ASnotifyProjectProperties {
    private static final Logger log = LoggerFactory.getLogger(SnotifySpaceProperties.class);
    /**
     * Instance field {@link #manager}.
     * 
     * Lazy-loaded on first use.
     */
    private BandanaManager manager;

    /**
     * Constructor.
     */
    public SnotifySpaceProperties() {
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    protected String getString(String key, String projectName) {
        // The projectName is used as the space key, and each call builds a fresh context for it.
        ConfluenceBandanaContext context = getContext(projectName);
        String out;
        try {
            // A value that is not a String makes the cast throw. The entry is then deleted in this
            // space only, and null is returned.
            out = (String) getManager().getValue(context, key);
        } catch (ClassCastException e) {
            log.error("ClassCastException loading project property " + key + " for project " + String.valueOf(projectName) + ".", e);
            getManager().removeValue(context, key);

            return null;
        }

        // Blank values read as null, as they do for app properties.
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
    protected void setString(String key, String value, String projectName) {
        final ConfluenceBandanaContext context = getContext(projectName);

        Object oldValue = getManager().getValue(context, key);
        // Remove the old value when clearing it or when it is not a string
        if (oldValue != null && (value == null || !(oldValue instanceof String))) {
            log.trace("Removing project property \"{}\" for project {}.", key, projectName);
            getManager().removeValue(context, key);
        }

        if (value != null) {
            log.trace("Setting app property \"{}\" for project {} to: {}", key, projectName, value);
            getManager().setValue(context, key, value);
        }

        // The read-back check runs only with trace logging. A mismatch is logged, not thrown.
        if (log.isTraceEnabled()) {
            Object newValue = getManager().getValue(context, key);
            if (value == null ? newValue != null : !value.equals(newValue)) {
                log.error("Setting of app property \"{}\" for project {} failed. Expected value: \"{}\". Actual value: \"{}\"", key, projectName, value,
                    newValue);
            }
        }
    }

    /**
     * Getter for {@link #manager}.
     *
     * @return {@link #manager}
     */
    private BandanaManager getManager() {
        // The component is looked up on first use, not at construction. Without synchronization,
        // concurrent first calls may each do the lookup.
        if (manager == null) {
            manager = ComponentLocator.getComponent(BandanaManager.class);
        }

        return manager;
    }

    /**
     * Creates the Bandana context for the given space.
     *
     * @param spaceKey
     * @return the context
     */
    private ConfluenceBandanaContext getContext(final String spaceKey) {
        // Values are scoped per space key, apart from the global context used for app properties.
        return new ConfluenceBandanaContext(spaceKey);
    }
}
