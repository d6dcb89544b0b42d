/*
 * Stands in for the host type com.atlassian.plugins.rest.api.security.annotation.UnlicensedSiteAccess so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.plugins.rest.api.security.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a resource method that stays reachable on an unlicensed site. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface UnlicensedSiteAccess {
}
