/*
 * Adapts Jira's I18nHelper to the plugin's ISnotifyI18n interface. Text lookups pass straight
 * through to the helper, and the date and time methods build a localized java.time formatter in
 * the helper's locale.
 */
package net.brilara.snotify.jira.gui;

import com.atlassian.jira.util.I18nHelper;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import net.brilara.snotify.atlassian.common.ISnotifyI18n;

public class SnotifyI18n implements ISnotifyI18n {
	private final I18nHelper i18n;

	public SnotifyI18n(I18nHelper i18n) {
		this.i18n = i18n;
		// The field is assigned before this check, but the throw means no instance with a null
		// helper is ever returned.
		if (i18n == null) {
			throw new IllegalArgumentException("I18n must not be null.");
		}
	}

	@Override
	public String getText(String key) {
		return this.i18n.getText(key);
	}

	@Override
	public String getText(String key, Object value) {
		return this.i18n.getText(key, value);
	}

	@Override
	public String getText(String key, Object value1, Object value2) {
		// The two values are packed into an array so the call reaches the array form of getText
		// rather than the single-object form.
		return this.i18n.getText(key, new Object[] { value1, value2 });
	}

	@Override
	public String getText(String key, Object... values) {
		return this.i18n.getText(key, values);
	}

	@Override
	public String formatDate(LocalDate date, FormatStyle style) {
		// A new formatter is built on each call from the given style and the helper's current
		// locale.
		final DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDate(style).withLocale(this.i18n.getLocale());
		return formatter.format(date);
	}

	@Override
	public String formatDateTime(LocalDateTime dateTime, FormatStyle style) {
		// With a LocalDateTime, which carries no zone, only SHORT and MEDIUM styles can format;
		// LONG and FULL make format throw DateTimeException.
		final DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(style)
				.withLocale(this.i18n.getLocale());
		return formatter.format(dateTime);
	}

	@Override
	public String formatTime(LocalTime time, FormatStyle style) {
		final DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedTime(style).withLocale(this.i18n.getLocale());
		return formatter.format(time);
	}
}
