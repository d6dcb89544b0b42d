/*
 * Stands in for the host type com.atlassian.velocity.htmlsafe.HtmlSafe so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.velocity.htmlsafe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a getter whose value a view prints as HTML, unescaped. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HtmlSafe {
}
