/*
 * Stands in for the host type com.atlassian.crowd.embedded.api.Directory so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.crowd.embedded.api;

public interface Directory {

    Long getId();

    String getName();

    DirectoryType getType();

    String getImplementationClass();

    /** An attribute of the directory's configuration (for an LDAP directory e.g. {@code ldap.url}); null if unset. */
    String getValue(String name);
}
