/*
 * In-memory implementation of the host interface com.atlassian.confluence.languages.LocaleManager,
 * so the code runs outside the host.
 */
package stubs.confluence;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.user.User;

import java.util.Locale;

/** A user's locale is the one of the {@link StubConfluenceUser}; else the site default. */
public class MemoryLocaleManager implements LocaleManager {

  private volatile Locale siteDefaultLocale = Locale.ENGLISH;

  /** Set-up: the site default locale (English at first). */
  public void setSiteDefaultLocale(final Locale locale) {
    this.siteDefaultLocale = locale;
  }

  @Override
  public Locale getLocale(final User user) {
    if (user instanceof StubConfluenceUser && ((StubConfluenceUser) user).getLocale() != null) {
      return ((StubConfluenceUser) user).getLocale();
    }
    return siteDefaultLocale;
  }

  @Override
  public Locale getSiteDefaultLocale() {
    return siteDefaultLocale;
  }
}
