/*
 * Stand-in support (no host type): the host's users, their property sets and groups, in memory.
 */
package stubs.jira;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

/**
 * Users by key, one property set per user key, groups as sets of user keys. Behind the host's user
 * manager, user search, user property manager and group manager.
 */
public class StubUsers implements UserManager, UserSearchService, UserPropertyManager, GroupManager {

    private final Map<String, StubUser> users = new LinkedHashMap<>();
    private final Map<String, PropertySet> propertySets = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> groups = new ConcurrentHashMap<>();

    public synchronized StubUser add(StubUser user) {
        users.put(user.getKey(), user);
        return user;
    }

    /** Makes the group if it does not exist yet and puts the users into it. */
    public void addToGroup(String groupName, ApplicationUser... members) {
        Set<String> keys = groups.computeIfAbsent(groupName, g -> ConcurrentHashMap.newKeySet());
        for (ApplicationUser member : members) {
            keys.add(member.getKey());
        }
    }

    /** Drops users, their properties and the groups. */
    public synchronized void clear() {
        users.clear();
        propertySets.clear();
        groups.clear();
    }

    @Override
    public synchronized ApplicationUser findUserInDirectory(String userName, Long directoryId) {
        for (StubUser user : users.values()) {
            if (user.getName() != null && user.getName().equals(userName) && directoryId != null
                    && user.getDirectoryId() == directoryId) {
                return user;
            }
        }
        return null;
    }

    /** Inactive users are found too. */
    @Override
    public synchronized Iterable<ApplicationUser> findUsersByEmail(String email) {
        List<ApplicationUser> found = new ArrayList<>();
        for (StubUser user : users.values()) {
            if (user.getEmailAddress() != null && user.getEmailAddress().equalsIgnoreCase(email)) {
                found.add(user);
            }
        }
        return found;
    }

    @Override
    public PropertySet getPropertySet(ApplicationUser user) {
        return propertySets.computeIfAbsent(user.getKey(), key -> {
            MemoryPropertySet set = new MemoryPropertySet();
            set.init(new HashMap<>(), new HashMap<>());
            return set;
        });
    }

    @Override
    public boolean groupExists(String groupName) {
        return groupName != null && groups.containsKey(groupName);
    }

    @Override
    public boolean isUserInGroup(ApplicationUser user, String groupName) {
        Set<String> keys = groupName == null ? null : groups.get(groupName);
        return user != null && keys != null && keys.contains(user.getKey());
    }
}
