/*
 * Stands in for the host type com.atlassian.application.api.ApplicationManager so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.application.api;

import io.atlassian.fugue.Option;

public interface ApplicationManager {

    /** Some when the application is installed, else none. */
    Option<Application> getApplication(ApplicationKey key);
}
