/*
 * Declares typed per-user settings, held as bytes, Long or enum, and addressed by property and
 * user.
 */
package net.brilara.snotify.atlassian.common.properties;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.user.IUser;

/**
 * Settings per user. There are no defaults: absent values read as null. A null value removes the
 * setting.
 */
public interface ISnotifyUserProperties {

	/**
	 * Lets a caller test for a stored value without reading or converting it.
	 */
	boolean hasKey(EProperty prop, IUser<?> user);

	byte[] getBytes(EProperty prop, IUser<?> user);

	void setBytes(EProperty prop, byte[] value, IUser<?> user);

	Long getLong(EProperty prop, IUser<?> user);

	void setLong(EProperty prop, Long value, IUser<?> user);

	<E extends Enum<E>> E getEnum(EProperty prop, Class<E> type, IUser<?> user);

	void setEnum(EProperty prop, Enum<?> value, IUser<?> user);
}
