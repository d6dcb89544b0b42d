/*
 * Stands in for the host type com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * Marks a class as a component of the add-on. Meta-annotated with Spring's {@link Component}, so a
 * plain Spring component scan registers the class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Component
public @interface JiraComponent {
}
