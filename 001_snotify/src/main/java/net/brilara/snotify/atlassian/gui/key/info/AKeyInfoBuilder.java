/*
 * Shared base of the key and certificate descriptions. Subclasses call buildHtmlEntry once per
 * entry, and the style passed to build decides the markup of each entry. The i18n is required,
 * while the user and user properties are optional and are set through setters after construction.
 */
package net.brilara.snotify.atlassian.gui.key.info;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.user.IUser;

/**
 * Describes a stored key or certificate as a list of labelled entries. The upload time and source
 * are shown only when the user and the user properties are set.
 */
public abstract class AKeyInfoBuilder {

	private final ISnotifyI18n i18n;

	/**
	 * Null until setUser is called.
	 */
	private IUser<?> user;

	private ISnotifyUserProperties userProps;

	/**
	 * The i18n is stored before the null check, and a null i18n still ends construction with
	 * IllegalArgumentException.
	 */
	protected AKeyInfoBuilder(ISnotifyI18n i18n) {
		this.i18n = i18n;
		if (i18n == null) {
			throw new IllegalArgumentException("I18n must not be null.");
		}
	}

	/**
	 * Builds the description, one entry per piece of information, in the given style.
	 */
	public abstract String build(IKeyValueStyle style);

	/**
	 * Appends one entry in the given style.
	 */
	protected void buildHtmlEntry(IKeyValueStyle style, StringBuilder builder, String label, Object value, String id) {
		// The style's output is appended exactly as returned; nothing is changed or escaped here.
		builder.append(style.build(label, value, id));
	}

	/**
	 * Converts a date of the key or certificate to the local date and time the i18n formats.
	 */
	protected static LocalDateTime toDateTime(Date date) {
		// Uses the server's default time zone, so the same date shows as different local times on
		// servers in different zones; date must not be null.
		return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
	}

	protected ISnotifyI18n getI18n() {
		return i18n;
	}

	public IUser<?> getUser() {
		return user;
	}

	public void setUser(IUser<?> user) {
		this.user = user;
	}

	public ISnotifyUserProperties getUserProps() {
		return userProps;
	}

	public void setUserProps(ISnotifyUserProperties userProps) {
		this.userProps = userProps;
	}
}
