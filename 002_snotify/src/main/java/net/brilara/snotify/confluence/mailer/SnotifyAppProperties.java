package net.brilara.snotify.confluence.mailer;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.sal.api.component.ComponentLocator;

import net.brilara.snotify.atlassian.common.ASnotifyAppProperties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Snotify app properties.
 *
 */
public class SnotifyAppProperties extends ASnotifyAppProperties {
    private static final Logger log = LoggerFactory.getLogger(SnotifyAppProperties.class);
    /**
     * Instance field {@link #manager}.
     */
    private final BandanaManager manager;

    /**
     * Constructor for {@link SnotifyAppProperties}.
     *
     */
    public SnotifyAppProperties() {
        manager = ComponentLocator.getComponent(BandanaManager.class);
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    protected String getString(final String key) {
        String out;
        try {
            // A stored value that is not a String makes this cast throw. The entry is then deleted
            // so later reads stop failing, and null is returned.
            out = (String) manager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key);
        } catch (ClassCastException e) {
            log.error("ClassCastException loading application property " + key + ".", e);
            manager.removeValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key);

            return null;
        }

        // Empty or whitespace-only values read as null, so callers only ever get null or a
        // non-blank string.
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
    protected void setString(final String key, final String value) {
        Object oldValue = manager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key);
        // Clearing removes the entry, and an entry that is not a String is removed before the new
        // value is written.
        if (oldValue != null && (value == null || !(oldValue instanceof String))) {
            log.trace("Removing app property \"{}\".", key);
            manager.removeValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key);
        }

        if (value != null) {
            log.trace("Setting app property \"{}\" to: {}", key, value);
            manager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key, value);
        }

        // The read-back check costs an extra lookup, so it runs only with trace logging. A
        // mismatch is logged, not thrown.
        if (log.isTraceEnabled()) {
            Object newValue = manager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key);
            if (value == null ? newValue != null : !value.equals(newValue)) {
                log.error("Setting of app property \"{}\" failed. Expected value: \"{}\". Actual value: \"{}\"", key, value, newValue);
            }
        }
    }
}
