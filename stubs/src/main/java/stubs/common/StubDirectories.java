/*
 * Stand-in support (no host type): the host's user directories by id, behind both directory services.
 */
package stubs.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;

/**
 * One registry behind both services. The two declare the same look-up with different answers for an
 * unknown id (exception / null), so the crowd service is a view: {@link #asCrowdDirectoryService()}.
 */
public class StubDirectories implements DirectoryManager {

    private final Map<Long, Directory> directories = new ConcurrentHashMap<>();

    public Directory add(Directory directory) {
        directories.put(directory.getId(), directory);
        return directory;
    }

    public void clear() {
        directories.clear();
    }

    @Override
    public Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException {
        Directory directory = directories.get(directoryId);
        if (directory == null) {
            throw new DirectoryNotFoundException(directoryId);
        }
        return directory;
    }

    /** The same directories; null when absent. */
    public CrowdDirectoryService asCrowdDirectoryService() {
        return directories::get;
    }
}
