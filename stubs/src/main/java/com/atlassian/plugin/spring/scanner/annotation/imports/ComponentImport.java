/*
 * Stands in for the host type com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.plugin.spring.scanner.annotation.imports;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a host component the add-on imports; a marker only (Spring's own injection does the work). */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.PARAMETER })
public @interface ComponentImport {
}
