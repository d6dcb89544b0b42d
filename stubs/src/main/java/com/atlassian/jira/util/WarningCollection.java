/*
 * Stands in for the host type com.atlassian.jira.util.WarningCollection so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.jira.util;

import java.util.Collection;

public interface WarningCollection {

    boolean hasAnyWarnings();

    Collection<String> getWarnings();
}
