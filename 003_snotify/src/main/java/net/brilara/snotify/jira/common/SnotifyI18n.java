/*
 * Adapts Jira's I18nHelper to ISnotifyI18n. Text lookups pass straight through, and date and time
 * formatting uses JDK localized formatters set to the helper's locale.
 */
package net.brilara.snotify.jira.common;

import com.atlassian.jira.util.I18nHelper;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import net.brilara.snotify.atlassian.common.ISnotifyI18n;

public class SnotifyI18n implements ISnotifyI18n {

    private final I18nHelper i18n;

    /**
     * A null helper is rejected with IllegalArgumentException, so the text and format methods
     * always have a helper to call.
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
    public String getText(String key, Object value) {
        return i18n.getText(key, value);
    }

    /**
     * Packs both values into an array, in order, so the helper's array overload fills both
     * placeholders.
     */
    @Override
    public String getText(String key, Object value1, Object value2) {
        return i18n.getText(key, new Object[] { value1, value2 });
    }

    @Override
    public String getText(String key, Object... values) {
        return i18n.getText(key, values);
    }

    /**
     * The helper's locale picks the pattern for the given style; no zone is needed for a plain
     * date.
     */
    @Override
    public String formatDate(LocalDate date, FormatStyle style) {
        DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDate(style).withLocale(i18n.getLocale());
        return formatter.format(date);
    }

    /**
     * The system default zone is attached to the formatter, as in formatTime, for styles whose
     * localized pattern includes a zone.
     */
    @Override
    public String formatDateTime(LocalDateTime dateTime, FormatStyle style) {
        DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(style).withLocale(i18n.getLocale())
                .withZone(ZoneId.systemDefault());
        return formatter.format(dateTime);
    }

    @Override
    public String formatTime(LocalTime time, FormatStyle style) {
        // With FormatStyle FULL or LONG, the localized pattern may need a time zone, which a
        // LocalTime lacks, so the system default zone is supplied to the formatter.
        DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedTime(style).withLocale(i18n.getLocale())
                .withZone(ZoneId.systemDefault());
        return formatter.format(time);
    }

}
