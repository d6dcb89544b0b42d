/*
 * Stores plugin settings per Jira user, in the PropertySet that UserPropertyManager provides for
 * each user. The IUser argument must be a JiraUser; getProps unwraps it, or throws
 * PropertyException, which the getters and setters catch and log. Reads turn blank values and
 * errors into null. Writes treat a null value as removal and retry once after a duplicate-key
 * error. Short strings use getString/setString and long ones getText/setText.
 */
package net.brilara.snotify.jira.gui;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.module.propertyset.DuplicatePropertyKeyException;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.PropertySet;

import javax.inject.Inject;

import net.brilara.snotify.atlassian.common.ASnotifyUserProperties;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.IUser;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
public class SnotifyUserProperties extends ASnotifyUserProperties {
	private static final Logger log = LoggerFactory.getLogger(SnotifyUserProperties.class);

	@Inject
	@ComponentImport
	private UserPropertyManager manager;

	@Override
	public boolean hasKey(EProperty prop, IUser<?> user) {
		// A null property is logged with a fresh NullPointerException, which records the call
		// site, and counts as absent.
		if (prop == null) {
			log.error("Given property was null.", new NullPointerException());
			return false;
		}

		// A null or non-Jira user makes both lookups log an error and return null, so hasKey
		// returns false.
		return this.getString(prop.getKey(), user) != null || this.getUnlimitedString(prop.getKey(), user) != null;
	}

	@Override
	public String getString(String key, IUser<?> user) {
		final String value;

		try {
			// getProps sits inside the try, so an unusable user ends in the same catch as a
			// storage error.
			value = this.getProps(user).getString(key);
		} catch (PropertyException e) {
			log.error("Property exception loading property " + key + " for " + user + ".", e);
			return null;
		}

		// Blank values, including whitespace-only ones, are reported as unset.
		if (StringUtils.isBlank(value)) {
			log.trace("User property \"{}\" for {} is considered null.", key, user);
			return null;
		}

		log.trace("User property \"{}\" for {} is: {}", key, user, value);
		return value;
	}

	@Override
	public String getUnlimitedString(String key, IUser<?> user) {
		final String value;

		try {
			value = this.getProps(user).getText(key);
		} catch (PropertyException e) {
			log.error("Property exception loading property " + key + " for " + user + ".", e);
			return null;
		}

		if (StringUtils.isBlank(value)) {
			log.trace("User property \"{}\" for {} is considered null.", key, user);
			return null;
		}

		log.trace("User property \"{}\" for {} is: {}", key, user, value);
		return value;
	}

	@Override
	public void setString(String key, String value, IUser<?> user) {
		try {
			final PropertySet props = this.getProps(user);

			// A null value removes the key. The exists check skips removal when the key is already
			// absent.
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

			// The read-back check also runs after a removal, where the expected value is null, and
			// it runs only at trace level.
			if (log.isTraceEnabled()) {
				final String newValue = props.getString(key);
				if (value == null ? newValue != null : !value.equals(newValue)) {
					log.error("Setting of user property \"{}\" for {} failed. Expected value: \"{}\". Actual value: \"{}\"",
							key, user, value, newValue);
				}
			}
		} catch (PropertyException e) {
			log.error("Property exception setting user property " + key + " for " + user + ".", e);
		}
	}

	@Override
	public void setUnlimitedString(String key, String value, IUser<?> user) {
		try {
			final PropertySet props = this.getProps(user);

			// Removal here works the same way as in setString; removing a key clears it whatever
			// its type.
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
					// The retry writes through setText, the same slot as the first attempt.
					props.setText(key, value);
				}
			}

			if (log.isTraceEnabled()) {
				// The read-back uses getText to match the slot that was written.
				final String newValue = props.getText(key);
				if (value == null ? newValue != null : !value.equals(newValue)) {
					log.error("Setting of user property \"{}\" for {} failed. Expected value: \"{}\". Actual value: \"{}\"",
							key, user, value, newValue);
				}
			}
		} catch (PropertyException e) {
			log.error("Property exception setting property " + key + " for user " + user + ".", e);
		}
	}

	/**
	 * The user is checked for null and type before the manager is touched. getActualUser supplies
	 * the object that getPropertySet looks up.
	 */
	private PropertySet getProps(IUser<?> user) {
		if (user == null) {
			throw new PropertyException("Can't get user properties for 'null' user.");
		}
		if (!(user instanceof JiraUser)) {
			throw new PropertyException("User is not a JiraUser. Found instead: " + user);
		}
		return this.getManager().getPropertySet(((JiraUser) user).getActualUser());
	}

	/**
	 * The manager is looked up through ComponentAccessor when injection left the field empty, and
	 * cached for later calls.
	 */
	private UserPropertyManager getManager() {
		if (this.manager == null) {
			log.trace("Injection of UserPropertyManager failed. Loading manually.");
			this.manager = ComponentAccessor.getUserPropertyManager();
		}

		return this.manager;
	}
}
