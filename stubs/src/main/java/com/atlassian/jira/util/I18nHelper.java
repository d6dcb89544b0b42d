/*
 * Stands in for the host type com.atlassian.jira.util.I18nHelper so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.jira.util;

import java.util.Locale;

import com.atlassian.jira.user.ApplicationUser;

public interface I18nHelper {

    Locale getLocale();

    String getText(String key);

    /** An {@code Object[]} (or a {@code List}) argument is spread into the message arguments. */
    String getText(String key, Object parameters);

    String getText(String key, String value1, String value2);

    interface BeanFactory {

        I18nHelper getInstance(Locale locale);

        I18nHelper getInstance(ApplicationUser user);
    }
}
