/*
 * Stands in for the host type com.atlassian.crowd.embedded.api.DirectoryType so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.crowd.embedded.api;

public enum DirectoryType {
    UNKNOWN, INTERNAL, CONNECTOR, CUSTOM, DELEGATING, CROWD
}
