/*
 * Stands in for the host type com.atlassian.jira.security.JiraAuthenticationContext so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.jira.security;

import java.util.Locale;

import com.atlassian.jira.user.ApplicationUser;

public interface JiraAuthenticationContext {

    ApplicationUser getLoggedInUser();

    boolean isLoggedInUser();

    Locale getLocale();
}
