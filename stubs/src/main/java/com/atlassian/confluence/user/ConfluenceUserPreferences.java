/*
 * Stand-in for the host type com.atlassian.confluence.user.ConfluenceUserPreferences,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.confluence.user;

import com.atlassian.core.user.preferences.UserPreferences;

/** A user's preferences. */
public class ConfluenceUserPreferences {

  private final UserPreferences preferences;

  public ConfluenceUserPreferences(final UserPreferences preferences) {
    this.preferences = preferences;
  }

  public UserPreferences getWrappedPreferences() {
    return preferences;
  }
}
