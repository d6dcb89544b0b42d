/*
 * Stands in for the host type com.atlassian.jira.util.ErrorCollection so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.jira.util;

import java.util.Collection;
import java.util.Set;

public interface ErrorCollection {

    boolean hasAnyErrors();

    Collection<String> getErrorMessages();

    Set<Reason> getReasons();

    enum Reason {
        NOT_FOUND, NOT_LOGGED_IN, FORBIDDEN, VALIDATION_FAILED, CONFLICT, SERVER_ERROR
    }
}
