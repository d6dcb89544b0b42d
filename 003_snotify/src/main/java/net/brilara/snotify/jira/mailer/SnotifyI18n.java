/*
 * Adapts the platform's I18nHelper to the common ISnotifyI18n interface. Message lookups pass
 * straight through to the helper, and each date or time formatting call builds a localized
 * java.time formatter in the helper's locale.
 */
package net.brilara.snotify.jira.mailer;

import com.atlassian.jira.util.I18nHelper;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import net.brilara.snotify.atlassian.common.ISnotifyI18n;

public class SnotifyI18n implements ISnotifyI18n {
	private final I18nHelper i18n;
	
	/**
	 * Rejects a null helper with IllegalArgumentException, so no instance ever exists with a null
	 * helper and the methods below need no null checks.
	 */
	public SnotifyI18n(I18nHelper i18n) {
		this.i18n = i18n;
		if (i18n == null) {
			throw new IllegalArgumentException("I18n must not be null.");
		}
	}
	
	@Override
	public String getText(String key) {
		return i18n.getText(key);
	}
	
	@Override
	public String getText(String key, Object var) {
		return i18n.getText(key, var);
	}

	@Override
	public String getText(String key, Object value1, Object value2) {
		// The two-value form packs both values into an array, the same shape the varargs overload
		// passes on.
		return i18n.getText(key, new Object[]{value1, value2});
	}

	@Override
	public String getText(String key, Object... vars) {
		return i18n.getText(key, vars);
	}
	
	@Override
	public String formatDate(LocalDate date, FormatStyle formatStyle) {
		// A new formatter is built on each call from the given style and the helper's locale, so
		// no formatter state is shared between calls.
		DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDate(formatStyle).withLocale(i18n.getLocale());
		return formatter.format(date);
	}
	
	@Override
	public String formatDateTime(LocalDateTime dateTime, FormatStyle formatStyle) {
		DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(formatStyle).withLocale(i18n.getLocale());
		return formatter.format(dateTime);
	}
	
	@Override
	public String formatTime(LocalTime time, FormatStyle formatStyle) {
		DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedTime(formatStyle).withLocale(i18n.getLocale());
		return formatter.format(time);
	}

}
