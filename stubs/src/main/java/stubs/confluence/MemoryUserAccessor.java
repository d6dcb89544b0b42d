/*
 * In-memory implementation of the host interface com.atlassian.confluence.user.UserAccessor,
 * so the code runs outside the host.
 */
package stubs.confluence;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.EntityException;
import com.atlassian.user.User;
import com.atlassian.user.search.query.EmailTermQuery;
import com.atlassian.user.search.query.Query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Users by name (in the order added) and one preferences map per user name. */
public class MemoryUserAccessor implements UserAccessor {

  private final Map<String, StubConfluenceUser> users = new LinkedHashMap<>();
  private final Map<String, ConfluenceUserPreferences> preferences = new ConcurrentHashMap<>();

  /** Set-up: adds (or replaces) a user. */
  public synchronized void addUser(final StubConfluenceUser user) {
    users.put(user.getName(), user);
  }

  /** Set-up: removes all users and preferences. */
  public synchronized void clear() {
    users.clear();
    preferences.clear();
  }

  /** Users whose e-mail equals the term of an {@link EmailTermQuery}, ignoring case. */
  @Override
  public synchronized List<User> findUsersAsList(final Query<User> query) throws EntityException {
    if (!(query instanceof EmailTermQuery)) {
      // This stub answers only e-mail queries and rejects every other query; Confluence's user
      // accessor also searches by other terms, such as user name or full name.
      throw new EntityException("Query not supported: " + query);
    }
    final String email = ((EmailTermQuery) query).getTerm();
    final List<User> found = new ArrayList<>();
    for (final StubConfluenceUser user : users.values()) {
      if (user.getEmail() != null && user.getEmail().equalsIgnoreCase(email)) {
        found.add(user);
      }
    }
    return found;
  }

  @Override
  public ConfluenceUserPreferences getConfluenceUserPreferences(final User user) {
    return preferences.computeIfAbsent(user.getName(), name -> new ConfluenceUserPreferences(new MemoryUserPreferences()));
  }

  @Override
  public synchronized ConfluenceUser getUserByName(final String name) {
    return users.get(name);
  }
}
