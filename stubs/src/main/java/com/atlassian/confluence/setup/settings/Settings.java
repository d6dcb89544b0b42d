/*
 * Stand-in for the host type com.atlassian.confluence.setup.settings.Settings,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.confluence.setup.settings;

/** Global settings of the site. */
public class Settings {

  private String baseUrl;

  public String getBaseUrl() {
    return baseUrl;
  }

  public void setBaseUrl(final String baseUrl) {
    this.baseUrl = baseUrl;
  }
}
