/*
 * Adapts a host's raw string store to the typed, default-aware ISnotifyAppProperties. Every typed
 * getter goes through getString, which turns storage failures and blank values into null, then
 * applies the property's default where the method uses one. Setters go through setString, where
 * null means remove.
 */
package net.brilara.snotify.atlassian.common.properties;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.brilara.snotify.atlassian.common.EProperty;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Typed access to global settings on top of a plain string store. Hosts implement get, set and
 * remove; they may also give long values a separate slot by overriding the unlimited methods.
 */
public abstract class ASnotifyAppProperties implements ISnotifyAppProperties {

	private static final Logger log = LoggerFactory.getLogger(ASnotifyAppProperties.class);

	/**
	 * May throw anything; the wrappers below log it and then read as null or skip the write.
	 */
	protected abstract String get(String key) throws Exception;

	protected abstract void set(String key, String value) throws Exception;

	protected abstract void remove(String key) throws Exception;

	/**
	 * Blank values and failures read as null.
	 */
	protected String getString(String key) {
		String value;
		try {
			value = get(key);
		} catch (Exception e) {
			log.error("Exception loading application property " + key + ".", e);
			// A storage failure looks the same as an absent value to every caller.
			return null;
		}
		// Whitespace-only values count as absent too; for example, a stored " " reads as null.
		return StringUtils.isBlank(value) ? null : value;
	}

	/**
	 * A null value removes the key.
	 */
	protected void setString(String key, String value) {
		try {
			if (value == null) {
				// An empty string is written as is, but it then reads back as null because it is
				// blank.
				remove(key);
			} else {
				set(key, value);
			}
		} catch (Exception e) {
			log.error("Exception setting application property " + key + ".", e);
		}
	}

	protected String getUnlimitedString(String key) {
		// Unless a host overrides both unlimited methods, they use the same key and slot as the
		// short ones.
		return getString(key);
	}

	protected void setUnlimitedString(String key, String value) {
		setString(key, value);
	}

	@Override
	public boolean hasKey(EProperty prop) {
		if (prop == null) {
			log.error("Given property was null.", new NullPointerException());
			return false;
		}
		// With the default unlimited methods, this reads the same key twice.
		return getString(prop.getKey()) != null || getUnlimitedString(prop.getKey()) != null;
	}

	/**
	 * Raw stored value of the short slot, without default.
	 */
	public String getAsString(EProperty prop) {
		// Unlike getString(EProperty), this skips the property's default.
		return getString(prop.getKey());
	}

	/**
	 * Raw write to the short slot; null removes.
	 */
	public void setAsString(EProperty prop, String value) {
		setString(prop.getKey(), value);
	}

	@Override
	public String getString(EProperty prop) {
		String value = getString(prop.getKey());
		return value == null ? prop.getDefault() : value;
	}

	@Override
	public void setString(EProperty prop, String value) {
		setString(prop.getKey(), value);
	}

	@Override
	public String getUnlimitedString(EProperty prop) {
		return getUnlimitedString(prop.getKey());
	}

	@Override
	public void setUnlimitedString(EProperty prop, String value) {
		setUnlimitedString(prop.getKey(), value);
	}

	@Override
	public boolean getBoolean(EProperty prop) {
		// Only "true" in any case parses as true, so "yes", or a missing value without a default,
		// reads as false.
		return Boolean.parseBoolean(getString(prop));
	}

	@Override
	public void setBoolean(EProperty prop, boolean value) {
		setString(prop.getKey(), Boolean.toString(value));
	}

	@Override
	public Long getLong(EProperty prop) {
		// Uses the default when nothing is stored, and trims the text before parsing.
		String value = getString(prop);
		if (value == null) {
			return null;
		}
		try {
			return Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			log.error("Application property " + prop.getKey() + " is no number: " + value, e);
			return null;
		}
	}

	@Override
	public void setLong(EProperty prop, Long value) {
		setString(prop.getKey(), value == null ? null : value.toString());
	}

	@Override
	public <E extends Enum<E>> E getEnum(EProperty prop, Class<E> type) {
		// A stored unknown name also falls back to the default: stored "DENY" for
		// ENCRYPTION_FAILURE_BEHAVIOR logs a warning and yields ALLOW.
		E value = toEnum(type, getString(prop.getKey()));
		return value == null ? toEnum(type, prop.getDefault()) : value;
	}

	private <E extends Enum<E>> E toEnum(Class<E> type, String name) {
		if (name == null) {
			return null;
		}
		try {
			// Matching is case-sensitive after trimming, so "allow" is unknown.
			return Enum.valueOf(type, name.trim());
		} catch (IllegalArgumentException e) {
			log.warn("Unknown value \"{}\" of {}.", name, type.getSimpleName());
			return null;
		}
	}

	/**
	 * Passwords are stored as Base64 of their UTF-8 bytes; an undecodable value reads as null.
	 */
	@Override
	public char[] getPassword(EProperty prop) {
		String value = getString(prop.getKey());
		if (value == null) {
			return null;
		}
		byte[] bytes;
		try {
			// The basic decoder rejects line breaks inside the value, so such a value reads as
			// null.
			bytes = Base64.getDecoder().decode(value.trim());
		} catch (IllegalArgumentException e) {
			log.error("Application property " + prop.getKey() + " holds no readable password.");
			return null;
		}
		// Malformed UTF-8 bytes are replaced rather than rejected. Example: "pass" is 4 UTF-8
		// bytes, stored as 8 Base64 characters.
		CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(bytes));
		// The decoded buffer can have room beyond the text, so only the remaining chars are
		// copied.
		char[] password = new char[chars.remaining()];
		chars.get(password);
		return password;
	}

	/**
	 * A null value removes the password.
	 */
	public void setPassword(EProperty prop, char[] value) {
		if (value == null) {
			setString(prop.getKey(), null);
			return;
		}
		ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(value));
		// As when decoding, only the remaining bytes of the encoded buffer belong to the password.
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		setString(prop.getKey(), Base64.getEncoder().encodeToString(bytes));
	}
}
