/*
 * Stores application-wide settings in Jira's ApplicationProperties for the shared base class. That
 * class reaches the store through the get, set and remove hooks for ordinary strings and through
 * the unlimited-string methods for longer text. The ApplicationProperties handle comes from
 * injection; if it is missing, getProps fetches it once from ComponentAccessor and keeps it in the
 * field. Blank text reads back as null, and the text methods log PropertyException instead of
 * throwing it.
 */
package net.brilara.snotify.jira.common;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.module.propertyset.DuplicatePropertyKeyException;
import com.opensymphony.module.propertyset.PropertyException;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ASnotifyAppProperties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class SnotifyAppProperties extends ASnotifyAppProperties {

    private static final Logger log = LoggerFactory.getLogger(SnotifyAppProperties.class);

    @ComponentImport
    private ApplicationProperties props;

    @Autowired
    public SnotifyAppProperties(ApplicationProperties props) {
        this.props = props;
    }

    @Override
    protected String get(String key) throws Exception {
        return getProps().getString(key);
    }

    @Override
    protected void set(String key, String value) throws Exception {
        getProps().setString(key, value);
    }

    /**
     * Removal is done by storing null under the key, not by a separate delete call.
     */
    @Override
    protected void remove(String key) throws Exception {
        getProps().setString(key, null);
    }

    /**
     * A key counts as present if either the string store or the text store holds a non-null value
     * for it. A null property is logged with a stack trace and answered with false.
     */
    @Override
    public boolean hasKey(EProperty prop) {
        if (prop == null) {
            log.error("Given property was null.", new NullPointerException());
            return false;
        } else {
            return getString(prop.getKey()) != null || getUnlimitedString(prop.getKey()) != null;
        }
    }

    /**
     * Empty or whitespace-only text counts as absent, so "  " reads as null. A PropertyException
     * is logged and also gives null.
     */
    @Override
    protected String getUnlimitedString(String key) {
        String value;
        try {
            value = getProps().getText(key);
        } catch (PropertyException e) {
            log.error("Property exception loading application property " + key + ".", e);
            return null;
        }
        if (StringUtils.isBlank(value)) {
            log.trace("App property \"{}\" is considered null.", key);
            return null;
        } else {
            log.trace("App property \"{}\" is: {}", key, value);
            return value;
        }
    }

    /**
     * If the key already exists in a conflicting form, the entry is cleared by writing null and
     * the value is written again. With trace logging on, the value is read back and any mismatch
     * is logged as an error; nothing is thrown to the caller.
     */
    @Override
    protected void setUnlimitedString(String key, String value) {
        try {
            try {
                log.trace("Setting app property \"{}\" to: {}", key, value);
                getProps().setText(key, value);
            } catch (DuplicatePropertyKeyException e) {
                log.debug("Exception setting application property " + key + ".", e);
                getProps().setText(key, null);
                getProps().setText(key, value);
            }
            if (log.isTraceEnabled()) {
                String newValue = getProps().getText(key);
                if (value == null ? newValue != null : !value.equals(newValue)) {
                    log.error("Setting of app property \"{}\" failed. Expected value: \"{}\". Actual value: \"{}\"", key, value, newValue);
                }
            }
        } catch (PropertyException e) {
            log.error("Property exception setting application property " + key + ".", e);
        }
    }

    /**
     * Fills the field on first use when injection left it null; later calls reuse the same
     * instance.
     */
    private ApplicationProperties getProps() {
        if (props == null) {
            log.trace("Injection of ApplicationProperties failed. Loading manually.");
            props = ComponentAccessor.getApplicationProperties();
        }
        return props;
    }

}
