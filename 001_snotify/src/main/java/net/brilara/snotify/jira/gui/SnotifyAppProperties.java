/*
 * Keeps plugin settings as Jira application properties, filling in the key-level reads and writes
 * that the abstract base class declares. Short values use getString/setString and long values use
 * getText/setText, which are separate slots for the same key. Reads turn blank values and any
 * PropertyException into null. Writes log a PropertyException instead of rethrowing it. Every
 * access goes through getProps, because the injected field may still be null.
 */
package net.brilara.snotify.jira.gui;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.module.propertyset.DuplicatePropertyKeyException;
import com.opensymphony.module.propertyset.PropertyException;

import javax.inject.Inject;

import net.brilara.snotify.atlassian.common.ASnotifyAppProperties;
import net.brilara.snotify.atlassian.common.EProperty;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
public class SnotifyAppProperties extends ASnotifyAppProperties {
	private static final Logger log = LoggerFactory.getLogger(SnotifyAppProperties.class);

	/**
	 * Field injection can leave this null, so nothing reads the field directly; getProps fills it
	 * when needed.
	 */
	@Inject
	@ComponentImport
	private ApplicationProperties props;

	@Override
	public boolean hasKey(EProperty prop) {
		// A null property is treated as absent. A fresh NullPointerException is logged so that the
		// stack trace shows the caller.
		if (prop == null) {
			log.error("Given property was null.", new NullPointerException());
			return false;
		}

		// The short slot is tried first, so the text lookup runs only when it is null or blank.
		// For example, a key stored only as text "abc" gives null from getString, then "abc" from
		// getUnlimitedString, and the result is true.
		return this.getString(prop.getKey()) != null || this.getUnlimitedString(prop.getKey()) != null;
	}

	@Override
	protected String getString(String key) {
		final String value;

		try {
			value = this.getProps().getString(key);
		} catch (PropertyException e) {
			log.error("Property exception loading application property " + key + ".", e);
			return null;
		}
		// isBlank folds null, "" and whitespace-only values into null, so "  " reads as unset and
		// callers never receive a blank string.
		if (StringUtils.isBlank(value)) {
			log.trace("App property \"{}\" is considered null.", key);
			return null;
		}

		log.trace("App property \"{}\" is: {}", key, value);
		return value;
	}

	@Override
	protected String getUnlimitedString(String key) {
		final String value;

		try {
			// getText reads the text slot, which getString does not see.
			value = this.getProps().getText(key);
		} catch (PropertyException e) {
			log.error("Property exception loading application property " + key + ".", e);
			return null;
		}
		if (StringUtils.isBlank(value)) {
			log.trace("App property \"{}\" is considered null.", key);
			return null;
		}

		log.trace("App property \"{}\" is: {}", key, value);
		return value;
	}

	@Override
	protected void setString(String key, String value) {
		try {
			try {
				log.trace("Setting app property \"{}\" to: {}", key, value);
				this.getProps().setString(key, value);
			} catch (DuplicatePropertyKeyException e) {
				log.debug("Exception setting string property " + key + ".", e);
				this.getProps().setString(key, null);
				this.getProps().setString(key, value);
			}

			// The read-back check runs only when trace is enabled, so normal operation does no
			// extra read. The comparison is null-safe: an expected null matches only a null
			// read-back.
			if (log.isTraceEnabled()) {
				final String newValue = this.getProps().getString(key);
				if (value == null ? newValue != null : !value.equals(newValue)) {
					log.error("Setting of app property \"{}\" failed. Expected value: \"{}\". Actual value: \"{}\"", key,
							value, newValue);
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
				this.getProps().setText(key, value);
			} catch (DuplicatePropertyKeyException e) {
				log.debug("Exception setting application property " + key + ".", e);
				this.getProps().setText(key, null);
				this.getProps().setText(key, value);
			}

			if (log.isTraceEnabled()) {
				// The read-back uses getText, the same slot that was just written.
				final String newValue = this.getProps().getText(key);
				if (value == null ? newValue != null : !value.equals(newValue)) {
					log.error("Setting of app property \"{}\" failed. Expected value: \"{}\". Actual value: \"{}\"", key,
							value, newValue);
				}
			}
		} catch (PropertyException e) {
			log.error("Property exception setting application property " + key + ".", e);
		}
	}

	/**
	 * The first call with an empty field looks the service up through ComponentAccessor and stores
	 * it; later calls return the stored instance.
	 */
	private ApplicationProperties getProps() {
		if (this.props == null) {
			log.trace("Injection of ApplicationProperties failed. Loading manually.");
			this.props = ComponentAccessor.getApplicationProperties();
		}

		return this.props;
	}
}
