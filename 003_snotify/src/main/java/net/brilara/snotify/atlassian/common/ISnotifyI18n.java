/*
 * Declares lookup of message texts by key, with optional values to insert, and locale-dependent
 * formatting of java.time dates, times and date-times in a chosen FormatStyle.
 */
package net.brilara.snotify.atlassian.common;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.FormatStyle;

/**
 * Texts of the add-on's message bundle and date formatting in the locale of the host's helper.
 */
public interface ISnotifyI18n {

	String getText(String key);

	String getText(String key, Object value);

	String getText(String key, Object value1, Object value2);

	String getText(String key, Object... values);

	String formatDate(LocalDate date, FormatStyle style);

	String formatDateTime(LocalDateTime dateTime, FormatStyle style);

	String formatTime(LocalTime time, FormatStyle style);
}
