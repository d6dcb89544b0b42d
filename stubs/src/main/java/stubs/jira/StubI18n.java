/*
 * Stand-in support (no host type): the host's i18n helpers and locale manager, reading the message bundles whose base names set-up gives.
 */
package stubs.jira;

import java.util.List;
import java.util.Locale;

import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

public class StubI18n implements I18nHelper.BeanFactory, LocaleManager {

    private volatile List<String> bundleNames = List.of();
    /**
     * The site default is fixed to English here, whereas Jira takes its default locale from its
     * application properties.
     */
    private final Locale defaultLocale = Locale.ENGLISH;

    /**
     * Set-up: base names of the message bundles ({@link java.util.ResourceBundle} names on the class path,
     * e.g. {@code "i18n.mailer"}); a key is looked up in them in this order.
     */
    public void setBundleNames(String... bundleNames) {
        this.bundleNames = List.of(bundleNames);
    }

    /** The user's own locale, else the site default. */
    Locale localeOf(ApplicationUser user) {
        Locale locale = user instanceof StubUser stubUser ? stubUser.getLocale() : null;
        return locale == null ? defaultLocale : locale;
    }

    @Override
    public I18nHelper getInstance(Locale locale) {
        return new BundleI18nHelper(bundleNames, locale == null ? defaultLocale : locale);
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
