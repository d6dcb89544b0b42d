/*
 * Stand-in for the host type com.atlassian.core.user.preferences.UserPreferences,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.core.user.preferences;

import com.atlassian.core.AtlassianCoreException;

public interface UserPreferences {

  String getString(String key);

  void setString(String key, String value) throws AtlassianCoreException;

  void remove(String key) throws AtlassianCoreException;
}
