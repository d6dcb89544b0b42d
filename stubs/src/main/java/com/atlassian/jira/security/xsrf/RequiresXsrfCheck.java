/*
 * Stands in for the host type com.atlassian.jira.security.xsrf.RequiresXsrfCheck so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.jira.security.xsrf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an action command whose request must carry the session's XSRF token. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequiresXsrfCheck {
}
