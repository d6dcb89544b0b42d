/*
 * Stands in for the host type com.atlassian.crowd.manager.directory.DirectoryManager so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;

public interface DirectoryManager {

    Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException;
}
