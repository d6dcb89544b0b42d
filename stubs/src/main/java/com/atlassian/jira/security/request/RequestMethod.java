/*
 * Stands in for the host type com.atlassian.jira.security.request.RequestMethod so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.jira.security.request;

public enum RequestMethod {
    GET, POST, PUT, DELETE, HEAD, OPTIONS
}
