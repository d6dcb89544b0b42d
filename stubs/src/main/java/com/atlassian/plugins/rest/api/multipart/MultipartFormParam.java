/*
 * Stands in for the host type com.atlassian.plugins.rest.api.multipart.MultipartFormParam so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.plugins.rest.api.multipart;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Binds a resource method parameter to the multipart form field of this name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface MultipartFormParam {

    String value();
}
