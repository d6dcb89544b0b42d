/*
 * Reads and writes per-user properties through the user property manager's property set for that
 * user, with short strings and longer text like the application store. getProps resolves the set
 * on each call; it accepts only JiraUser instances and otherwise throws PropertyException. Each
 * read and write catches that exception, so a null or foreign user reads as null and writes to it
 * are only logged. Blank values read as null, writing null removes the key, and trace logging adds
 * a read-back check after each write.
 */
package net.brilara.snotify.jira.mailer;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.UserPropertyManager;
import com.opensymphony.module.propertyset.DuplicatePropertyKeyException;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.PropertySet;

import net.brilara.snotify.atlassian.common.ASnotifyUserProperties;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.IUser;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnotifyUserProperties extends ASnotifyUserProperties {
	private static final Logger log = LoggerFactory.getLogger(SnotifyUserProperties.class);
	
	/**
	 * Fetched once per instance and used by getProps on each call.
	 */
	private final UserPropertyManager manager = ComponentAccessor.getUserPropertyManager();
	
	@Override
	public boolean hasKey(EProperty prop, IUser<?> user) {
		if (prop == null) {
			log.error("Given property was null.", new NullPointerException());
			return false;
		} else {
			// Present if either storage kind holds a non-blank value for the user; a null or
			// non-Jira user makes both lookups null, so this returns false.
			return getString(prop.getKey(), user) != null || getUnlimitedString(prop.getKey(), user) != null;
		}
	}
	
	@Override
	protected String getString(String key, IUser<?> user) {
		final String val;
		try {
			val = getProps(user).getString(key);
		} catch (PropertyException e) {
			log.error("Property exception loading property " + key + " for " + user + ".", e);
			return null;
		}
		// isBlank treats null, empty and whitespace-only values alike, so all three read back as
		// null.
		if (StringUtils.isBlank(val)) {
			log.trace("User property \"{}\" for {} is considered null.", key, user);
			return null;
		} else {
			log.trace("User property \"{}\" for {} is: {}", key, user, val);
			return val;
		}
	}

	@Override
	protected String getUnlimitedString(String key, IUser<?> user) {
		final String val;
		try {
			val = getProps(user).getText(key);
		} catch (PropertyException e) {
			log.error("Property exception loading property " + key + " for " + user + ".", e);
			return null;
		}
		if (StringUtils.isBlank(val)) {
			log.trace("User property \"{}\" for {} is considered null.", key, user);
			return null;
		} else {
			log.trace("User property \"{}\" for {} is: {}", key, user, val);
			return val;
		}
	}

	@Override
	protected void setString(String key, String value, IUser<?> user) {
		try {
			final PropertySet props = getProps(user);
			if (value == null) {
				log.trace("Removing user property \"{}\" for {}.", key, user);
				// Removal only happens when the key exists, so clearing a missing key does
				// nothing.
				if (props.exists(key)) {
					props.remove(key);
				}
			} else {
				try {
					log.trace("Setting user property \"{}\" for {}: {}", key, user, value);
					props.setString(key, value);
				} catch (DuplicatePropertyKeyException e) {
					log.debug("Exception setting user property " + key + " for " + user + ".", e);
					// On a duplicate key the entry is removed and the write retried once; unlike
					// the application store, this uses remove instead of writing null.
					props.remove(key);
					props.setString(key, value);
				}
			}
			if (log.isTraceEnabled()) {
				// Trace-only read-back: after a removal the expected value is null, so a key that
				// is still present gets reported.
				final String newVal = props.getString(key);
				if(!(value == null ? newVal == null : value.equals(newVal))) {
					log.error("Setting of user property \"{}\" for {} failed. Expected value: \"{}\". Actual value: \"{}\"", new Object[]{key, user, value, newVal});
				}
			}
		} catch (PropertyException e) {
			log.error("Property exception setting user property " + key + " for " + user + ".", e);
		}
	}
	
	@Override
	protected void setUnlimitedString(String key, String value, IUser<?> user) {
		try {
			final PropertySet props = getProps(user);
			// Same flow as setString, but through the text storage, with the read-back using
			// getText.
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
				final String newVal = props.getText(key);
				if(!(value == null ? newVal == null : value.equals(newVal))) {
					log.error("Setting of user property \"{}\" for {} failed. Expected value: \"{}\". Actual value: \"{}\"", new Object[]{key, user, value, newVal});
				}
			}
		} catch (PropertyException e) {
			log.error("Property exception setting property " + key + " for user " + user + ".", e);
		}
	}

	private PropertySet getProps(IUser<?> user) {
		// Throwing PropertyException here lets the callers' existing catch blocks handle bad users
		// the same way as storage errors.
		if (user == null) {
			throw new PropertyException("Can't get user properties for 'null' user.");
		} else if (!(user instanceof JiraUser)) {
			throw new PropertyException("User is not a JiraUser. Found instead: " + user);
		} else {
			// Unwraps the platform user from the JiraUser wrapper, since the manager looks up
			// property sets for that underlying user.
			return manager.getPropertySet(((JiraUser)user).getActualUser());
		}
	}

}
