/*
 * Stands in for the host type com.atlassian.crowd.embedded.api.User so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.crowd.embedded.api;

public interface User {

    String getName();

    String getDisplayName();

    String getEmailAddress();

    long getDirectoryId();
}
