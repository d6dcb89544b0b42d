/*
 * Adapts a host's per-user string store to typed getters and setters keyed by EProperty and a
 * user. Reads pass through getString, which turns failures and blank values into null. Writes go
 * through setString, where null means remove, and byte arrays alone use the unlimited slot. Unlike
 * the global store, no property default is applied, so absent settings read as null.
 */
package net.brilara.snotify.atlassian.common.properties;

import java.util.Base64;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.user.IUser;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Typed access to per-user settings on top of a plain string store. Hosts implement get, set and
 * remove; they may also give long values a separate slot by overriding the unlimited methods.
 */
public abstract class ASnotifyUserProperties implements ISnotifyUserProperties {

	private static final Logger log = LoggerFactory.getLogger(ASnotifyUserProperties.class);

	protected abstract String get(String key, IUser<?> user) throws Exception;

	protected abstract void set(String key, String value, IUser<?> user) throws Exception;

	protected abstract void remove(String key, IUser<?> user) throws Exception;

	/**
	 * Blank values and failures read as null.
	 */
	protected String getString(String key, IUser<?> user) {
		String value;
		try {
			value = get(key, user);
		} catch (Exception e) {
			log.error("Exception loading property " + key + " for " + user + ".", e);
			// A storage failure looks the same as an absent value.
			return null;
		}
		return StringUtils.isBlank(value) ? null : value;
	}

	/**
	 * A null value removes the key.
	 */
	protected void setString(String key, String value, IUser<?> user) {
		try {
			if (value == null) {
				remove(key, user);
			} else {
				set(key, value, user);
			}
		} catch (Exception e) {
			log.error("Exception setting property " + key + " for " + user + ".", e);
		}
	}

	protected String getUnlimitedString(String key, IUser<?> user) {
		// Unless a host overrides both unlimited methods, the two slots share one key.
		return getString(key, user);
	}

	protected void setUnlimitedString(String key, String value, IUser<?> user) {
		setString(key, value, user);
	}

	@Override
	public boolean hasKey(EProperty prop, IUser<?> user) {
		if (prop == null) {
			log.error("Given property was null.", new NullPointerException());
			return false;
		}
		return getString(prop.getKey(), user) != null || getUnlimitedString(prop.getKey(), user) != null;
	}

	/**
	 * Bytes are stored as Base64 in the unlimited slot, as certificates and key rings exceed short
	 * string entries. An undecodable value reads as null.
	 */
	@Override
	public byte[] getBytes(EProperty prop, IUser<?> user) {
		// The unlimited slot is tried first and the short slot second, so bytes found only in the
		// short slot are still read; with the default unlimited methods, both reads hit the same
		// key.
		String value = getUnlimitedString(prop.getKey(), user);
		if (value == null) {
			value = getString(prop.getKey(), user);
		}
		if (value == null) {
			return null;
		}
		try {
			// Unlike the Long and enum getters, the value is not trimmed, so surrounding
			// whitespace makes it unreadable and yields null.
			return Base64.getDecoder().decode(value);
		} catch (IllegalArgumentException e) {
			log.error("Property " + prop.getKey() + " for " + user + " holds no readable bytes.", e);
			return null;
		}
	}

	@Override
	public void setBytes(EProperty prop, byte[] value, IUser<?> user) {
		// A null array removes the value through setString, unless a host overrides
		// setUnlimitedString.
		setUnlimitedString(prop.getKey(), value == null ? null : Base64.getEncoder().encodeToString(value), user);
	}

	@Override
	public Long getLong(EProperty prop, IUser<?> user) {
		// No default: an absent value returns null even for a property that declares one.
		String value = getString(prop.getKey(), user);
		if (value == null) {
			return null;
		}
		try {
			return Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			log.error("Property " + prop.getKey() + " for " + user + " is no number: " + value, e);
			return null;
		}
	}

	@Override
	public void setLong(EProperty prop, Long value, IUser<?> user) {
		setString(prop.getKey(), value == null ? null : value.toString(), user);
	}

	@Override
	public <E extends Enum<E>> E getEnum(EProperty prop, Class<E> type, IUser<?> user) {
		String value = getString(prop.getKey(), user);
		if (value == null) {
			return null;
		}
		try {
			// Trimmed and case-sensitive; setEnum writes name(), which this reads back.
			return Enum.valueOf(type, value.trim());
		} catch (IllegalArgumentException e) {
			log.warn("Unknown value \"{}\" of {} for {}.", value, type.getSimpleName(), user);
			return null;
		}
	}

	@Override
	public void setEnum(EProperty prop, Enum<?> value, IUser<?> user) {
		setString(prop.getKey(), value == null ? null : value.name(), user);
	}
}
