/*
 * Stands in for the host type com.atlassian.crowd.exception.DirectoryNotFoundException so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.crowd.exception;

public class DirectoryNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public DirectoryNotFoundException(Long directoryId) {
        super("Directory <" + directoryId + "> not found");
    }
}
