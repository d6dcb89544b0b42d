/*
 * Stands in for the host type com.atlassian.jira.bc.ServiceResultImpl so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.jira.bc;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.WarningCollection;

public class ServiceResultImpl {

    private final ErrorCollection errorCollection;
    private final WarningCollection warningCollection;

    public ServiceResultImpl(ErrorCollection errorCollection, WarningCollection warningCollection) {
        this.errorCollection = errorCollection;
        this.warningCollection = warningCollection;
    }

    /** Valid when the error collection holds no error. */
    public boolean isValid() {
        return !errorCollection.hasAnyErrors();
    }

    public ErrorCollection getErrorCollection() {
        return errorCollection;
    }

    public WarningCollection getWarningCollection() {
        return warningCollection;
    }
}
