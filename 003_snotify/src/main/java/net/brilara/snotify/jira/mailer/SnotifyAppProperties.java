/*
 * Reads and writes global application properties through the platform's application properties
 * component, which backs the shared property layer. There are two storage kinds: short strings go
 * through getString/setString and longer text goes through getText/setText. Reads catch
 * PropertyException and turn both failures and blank values into null, so callers only ever see
 * null or non-blank text. Writes retry once after a duplicate-key exception, first clearing the
 * entry with null, and when trace logging is on they read the value back and log an error on a
 * mismatch.
 */
package net.brilara.snotify.jira.mailer;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.opensymphony.module.propertyset.DuplicatePropertyKeyException;
import com.opensymphony.module.propertyset.PropertyException;

import net.brilara.snotify.atlassian.common.ASnotifyAppProperties;
import net.brilara.snotify.atlassian.common.EProperty;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnotifyAppProperties extends ASnotifyAppProperties {
	private static final Logger log = LoggerFactory.getLogger(SnotifyAppProperties.class);
	
	/**
	 * Looked up once when the instance is created and reused by every read and write below.
	 */
	private final ApplicationProperties props = ComponentAccessor.getApplicationProperties();

	
	@Override
	public boolean hasKey(EProperty prop) {
		if (prop == null) {
			log.error("Given property was null.", new NullPointerException());
			return false;
		} else {
			// A key counts as present if either the short-string or the text storage holds a
			// non-blank value, so a key holding only whitespace in both returns false.
			return getString(prop.getKey()) != null || getUnlimitedString(prop.getKey()) != null;
		}
	}
	
	@Override
	protected String getString(String key) {
		String val;
		try {
			val = props.getString(key);
		} catch (PropertyException e) {
			log.error("Property exception loading application property " + key + ".", e);
			return null;
		}
		// isBlank covers null, empty and whitespace-only values, so a stored "  " reads back as
		// null just like a missing key.
		if (StringUtils.isBlank(val)) {
			log.trace("App property \"{}\" is considered null.", key);
			return null;
		} else {
			log.trace("App property \"{}\" is: {}", key, val);
			return val;
		}
	}

	@Override
	protected String getUnlimitedString(String key) {
		String val;
		try {
			val = props.getText(key);
		} catch (PropertyException e) {
			log.error("Property exception loading application property " + key + ".", e);
			return null;
		}
		// Same blank rule as the short-string read, applied to the text storage.
		if (StringUtils.isBlank(val)) {
			log.trace("App property \"{}\" is considered null.", key);
			return null;
		} else {
			log.trace("App property \"{}\" is: {}", key, val);
			return val;
		}
	}

	@Override
	protected void setString(String key, String value) {
		try {
			try {
				log.trace("Setting app property \"{}\" to: {}", key, value);
				props.setString(key, value);
			} catch (DuplicatePropertyKeyException e) {
				log.debug("Exception setting string property " + key + ".", e);
				// On a duplicate key the existing entry is first overwritten with null and the
				// write is then retried once; a second failure falls to the outer catch and is
				// only logged.
				props.setString(key, null);
				props.setString(key, value);
			}
			if (log.isTraceEnabled()) {
				final String newVal = props.getString(key);
				// This read-back check runs only with trace enabled, and the comparison is
				// null-safe, so writing null passes when the store also returns null.
				if(!(value == null ? newVal == null : value.equals(newVal))) {
					log.error("Setting of app property \"{}\" failed. Expected value: \"{}\". Actual value: \"{}\"", new Object[]{key, value, newVal});
				}
			}
		} catch (PropertyException e) {
			log.error("Property exception setting application property " + key + ".", e);
		}
	}
	
	@Override
	protected void setUnlimitedString(String key, String value) {
		try {
			try {
				log.trace("Setting app property \"{}\" to: {}", key, value);
				props.setText(key, value);
			} catch (DuplicatePropertyKeyException e) {
				log.debug("Exception setting application property " + key + ".", e);
				// Same clear-then-retry handling as setString, but through the text storage, and
				// the read-back below uses getText to match.
				props.setText(key, null);
				props.setText(key, value);
			}
			if (log.isTraceEnabled()) {
				final String newVal = props.getText(key);
				if(!(value == null ? newVal == null : value.equals(newVal))) {
					log.error("Setting of app property \"{}\" failed. Expected value: \"{}\". Actual value: \"{}\"", new Object[]{key, value, newVal});
				}
			}
		} catch (PropertyException e) {
			log.error("Property exception setting application property " + key + ".", e);
		}
	}

}
