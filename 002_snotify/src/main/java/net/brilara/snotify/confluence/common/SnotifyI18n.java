package net.brilara.snotify.confluence.common;

import com.atlassian.confluence.util.i18n.I18NBean;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

import net.brilara.snotify.atlassian.common.ISnotifyI18n;

/**
 * {@link ISnotifyI18n} for Confluence.
 *
 */
public class SnotifyI18n implements ISnotifyI18n {
    /**
     * Instance field {@link #i18n}.
     */
    private final I18NBean i18n;
    private final Locale locale;

    /**
     * Constructor for {@link SnotifyI18n}.
     *
     * @param i18n
     * @param locale
     */
    public SnotifyI18n(final I18NBean i18n, final Locale locale) {
        this.i18n = i18n;
        this.locale = locale;

        // Rejecting null here lets every method below use the bean without checks.
        if (i18n == null) {
            throw new IllegalArgumentException("I18n must not be null.");
        }
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public String getText(final String key) {
        return i18n.getText(key);
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public String getText(final String key, final Object value) {
        // The value is wrapped in a one-element array, the same shape the varargs overload passes
        // straight through.
        return i18n.getText(key, new Object[] { value });
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public String getText(final String key, final Object value1, final Object value2) {
        return i18n.getText(key, new Object[] { value1, value2 });
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public String getText(final String key, final Object... values) {
        return i18n.getText(key, values);
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public String formatDate(final LocalDate date, final FormatStyle style) {
        // Uses the locale the bean was made for, not the JVM default, so the same style gives
        // locale-specific patterns.
        DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDate(style).withLocale(locale);
        return formatter.format(date);
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public String formatDateTime(final LocalDateTime dateTime, final FormatStyle style) {
        // FULL and LONG date-time styles need a time zone, which LocalDateTime lacks, so the
        // system default zone is supplied to the formatter.
        DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(style).withLocale(locale)
                .withZone(ZoneId.systemDefault());
        return formatter.format(dateTime);
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public String formatTime(final LocalTime time, final FormatStyle style) {
        // The FULL time style may also need a zone, which a plain LocalTime lacks.
        DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedTime(style).withLocale(locale)
                .withZone(ZoneId.systemDefault());
        return formatter.format(time);
    }
}
