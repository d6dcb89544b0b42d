/*
 * Declares typed read and write access to global settings keyed by EProperty;
 * ASnotifyAppProperties implements it on top of a plain string store.
 */
package net.brilara.snotify.atlassian.common.properties;

import net.brilara.snotify.atlassian.common.EProperty;

/**
 * Global settings of the add-on. No method throws a checked exception: storage failures are logged
 * and read as absent.
 */
public interface ISnotifyAppProperties {

	/**
	 * True if a value is stored; defaults are not considered.
	 */
	boolean hasKey(EProperty prop);

	/**
	 * Returns the stored value, else the default of the property. Blank reads as absent.
	 */
	String getString(EProperty prop);

	/**
	 * A null value removes the setting.
	 */
	void setString(EProperty prop, String value);

	/**
	 * Reads the slot for values of any length. No default.
	 */
	String getUnlimitedString(EProperty prop);

	/**
	 * In ASnotifyAppProperties, a null value removes it, as setString does.
	 */
	void setUnlimitedString(EProperty prop, String value);

	/**
	 * True only if the stored value, or else the default, is "true" ignoring case; otherwise
	 * false.
	 */
	boolean getBoolean(EProperty prop);

	/**
	 * Always stores a value, so hasKey becomes true even after writing false.
	 */
	void setBoolean(EProperty prop, boolean value);

	/**
	 * Returns null when nothing is stored and the property has no default, or the value is no number.
	 */
	Long getLong(EProperty prop);

	/**
	 * A null value removes the setting.
	 */
	void setLong(EProperty prop, Long value);

	/**
	 * Returns the stored constant, else the default constant of the property, else null.
	 */
	<E extends Enum<E>> E getEnum(EProperty prop, Class<E> type);

	/**
	 * Returns null both when nothing is stored and when the stored value cannot be read; hasKey tells
	 * them apart.
	 */
	char[] getPassword(EProperty prop);
}
