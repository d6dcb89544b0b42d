/*
 * Adapts a host's per-project string store to a typed boolean setting; the caller, not EProperty's
 * default, supplies the value used when nothing is readable.
 */
package net.brilara.snotify.atlassian.common.properties;

import net.brilara.snotify.atlassian.common.EProperty;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Typed access to per-project settings on top of a plain string store. Booleans are written as
 * the JSON literals true and false, which hosts storing JSON values accept.
 */
public abstract class ASnotifyProjectProperties implements ISnotifyProjectProperties {

	private static final Logger log = LoggerFactory.getLogger(ASnotifyProjectProperties.class);

	protected abstract String get(String key, String projectKey) throws Exception;

	protected abstract void set(String key, String value, String projectKey) throws Exception;

	protected abstract void remove(String key, String projectKey) throws Exception;

	@Override
	public boolean getBoolean(EProperty prop, boolean defaultValue, String projectKey) {
		String value;
		try {
			value = get(prop.getKey(), projectKey);
		} catch (Exception e) {
			log.error("Exception loading property " + prop.getKey() + " for project " + projectKey + ".", e);
			return defaultValue;
		}
		// Blank or failing reads give the caller's default, but any other text that is not "true"
		// in some case reads as false, e.g. "yes".
		return StringUtils.isBlank(value) ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	@Override
	public void setBoolean(EProperty prop, boolean value, String projectKey) {
		// Always writes "true" or "false" and never removes, so once a value is written, the
		// caller's default no longer applies for that project.
		try {
			set(prop.getKey(), Boolean.toString(value), projectKey);
		} catch (Exception e) {
			log.error("Exception setting property " + prop.getKey() + " for project " + projectKey + ".", e);
		}
	}
}
