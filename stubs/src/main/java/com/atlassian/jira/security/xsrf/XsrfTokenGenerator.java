/*
 * Stands in for the host type com.atlassian.jira.security.xsrf.XsrfTokenGenerator so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.jira.security.xsrf;

public interface XsrfTokenGenerator {

    String generateToken();
}
