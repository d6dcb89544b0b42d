/*
 * Stand-in support (no host type): the logged-in user of the current thread (the host's request user).
 */
package stubs.jira;

import java.util.Locale;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

public class StubAuthenticationContext implements JiraAuthenticationContext {

    private final ThreadLocal<ApplicationUser> user = new ThreadLocal<>();
    private final StubI18n i18n;

    public StubAuthenticationContext(StubI18n i18n) {
        this.i18n = i18n;
    }

    /** Set-up: the user of this thread; null logs out. */
    public void setLoggedInUser(ApplicationUser loggedInUser) {
        if (loggedInUser == null) {
            user.remove();
        } else {
            user.set(loggedInUser);
        }
    }

    @Override
    public ApplicationUser getLoggedInUser() {
        return user.get();
    }

    @Override
    public boolean isLoggedInUser() {
        return user.get() != null;
    }

    /** The logged-in user's locale, else the site default. */
    @Override
    public Locale getLocale() {
        return i18n.localeOf(user.get());
    }
}
