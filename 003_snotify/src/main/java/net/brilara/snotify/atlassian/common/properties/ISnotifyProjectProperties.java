/*
 * Declares boolean settings kept per project or space key; a read falls back to the caller's
 * default instead of failing.
 */
package net.brilara.snotify.atlassian.common.properties;

import net.brilara.snotify.atlassian.common.EProperty;

/**
 * Settings per project (or space), addressed by its key.
 */
public interface ISnotifyProjectProperties {

	/**
	 * Returns the given default when nothing is stored or the value cannot be read.
	 */
	boolean getBoolean(EProperty prop, boolean defaultValue, String projectKey);

	void setBoolean(EProperty prop, boolean value, String projectKey);
}
