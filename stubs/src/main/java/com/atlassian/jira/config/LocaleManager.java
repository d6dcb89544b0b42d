/*
 * Stands in for the host type com.atlassian.jira.config.LocaleManager so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.jira.config;

import java.util.Locale;

public interface LocaleManager {

    /** The locale named by the string; the default locale when it names none (e.g. {@code "-1"}). */
    Locale getLocale(String locale);
}
