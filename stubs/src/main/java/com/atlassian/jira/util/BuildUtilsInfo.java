/*
 * Stands in for the host type com.atlassian.jira.util.BuildUtilsInfo so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.jira.util;

public interface BuildUtilsInfo {

    String getVersion();
}
