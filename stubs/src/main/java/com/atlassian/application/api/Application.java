/*
 * Stands in for the host type com.atlassian.application.api.Application so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.application.api;

/** An application installed in the host. */
public interface Application {
}
