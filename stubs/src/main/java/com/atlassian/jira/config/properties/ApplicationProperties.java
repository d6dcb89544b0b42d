/*
 * Stands in for the host type com.atlassian.jira.config.properties.ApplicationProperties so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {

    String getString(String key);

    /** A null value removes the string entry. */
    void setString(String key, String value);

    String getText(String key);

    /** A null value removes the text entry. */
    void setText(String key, String value);
}
