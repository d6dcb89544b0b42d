/*
 * In-memory implementation of the host interface com.atlassian.user.GroupManager,
 * so the code runs outside the host.
 */
package stubs.confluence;

import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Groups and the names of their members. */
public class MemoryGroupManager implements GroupManager {

  private final Map<String, StubGroup> groups = new ConcurrentHashMap<>();
  private final Map<String, Set<String>> members = new ConcurrentHashMap<>();

  /** Set-up: makes the group if it does not exist and adds the user names to it. */
  public void addMembers(final String groupName, final String... userNames) {
    groups.computeIfAbsent(groupName, StubGroup::new);
    final Set<String> names = members.computeIfAbsent(groupName, name -> ConcurrentHashMap.newKeySet());
    names.addAll(List.of(userNames));
  }

  /** Set-up: removes all groups. */
  public void clear() {
    groups.clear();
    members.clear();
  }

  @Override
  public Group getGroup(final String groupName) {
    return groups.get(groupName);
  }

  @Override
  public boolean hasMembership(final Group group, final User user) {
    final Set<String> names = members.get(((StubGroup) group).getName());
    return names != null && user != null && names.contains(user.getName());
  }
}
