/*
 * Stand-in for the host type com.atlassian.confluence.languages.LocaleManager,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.confluence.languages;

import com.atlassian.user.User;

import java.util.Locale;

public interface LocaleManager {

  Locale getLocale(User user);

  Locale getSiteDefaultLocale();
}
