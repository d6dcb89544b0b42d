/*
 * Stand-in support (no host type): the host's i18n helpers and locale manager, reading a message bundle whose base name set-up gives.
 */
package stubs.jira;

import java.util.Locale;

import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

public class StubI18n implements I18nHelper.BeanFactory, LocaleManager {

    private volatile String bundleName;
    private volatile Locale defaultLocale = Locale.ENGLISH;

    /** Set-up: base name of the message bundle (a {@link java.util.ResourceBundle} name on the class path). */
    public void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }

    /** Set-up: the site default locale (English unless set). */
    public void setDefaultLocale(Locale defaultLocale) {
        this.defaultLocale = defaultLocale;
    }

    public Locale getDefaultLocale() {
        return defaultLocale;
    }

    /** The user's own locale, else the site default. */
    Locale localeOf(ApplicationUser user) {
        Locale locale = user instanceof StubUser stubUser ? stubUser.getLocale() : null;
        return locale == null ? defaultLocale : locale;
    }

    @Override
    public I18nHelper getInstance(Locale locale) {
        return new BundleI18nHelper(bundleName, locale == null ? defaultLocale : locale);
    }

    @Override
    public I18nHelper getInstance(ApplicationUser user) {
        return getInstance(localeOf(user));
    }

    /** A language tag or {@code ll_CC} name; the site default for anything else (e.g. {@code "-1"}). */
    @Override
    public Locale getLocale(String locale) {
        if (locale == null) {
            return defaultLocale;
        }
        Locale parsed = Locale.forLanguageTag(locale.trim().replace('_', '-'));
        return parsed.getLanguage().isEmpty() ? defaultLocale : parsed;
    }
}
