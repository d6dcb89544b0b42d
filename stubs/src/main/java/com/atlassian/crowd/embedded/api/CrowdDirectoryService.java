/*
 * Stands in for the host type com.atlassian.crowd.embedded.api.CrowdDirectoryService so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.crowd.embedded.api;

public interface CrowdDirectoryService {

    /** Null when no directory has the id. */
    Directory findDirectoryById(long directoryId);
}
