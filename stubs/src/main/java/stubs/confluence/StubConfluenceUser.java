/*
 * Stand-in user of the Confluence host (implements com.atlassian.confluence.user.ConfluenceUser and the
 * crowd user com.atlassian.crowd.embedded.api.User, so the code's user-directory look-up finds the crowd
 * user), so the code runs outside the host; set-up creates it and adds it to MemoryUserAccessor.
 */
package stubs.confluence;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.embedded.api.User;

import java.util.Locale;

/** A user: name, full name, e-mail, directory id and preferred locale (null = site default). */
public class StubConfluenceUser implements ConfluenceUser, User {

  private final String name;
  private final String fullName;
  private final String email;
  private final long directoryId;
  private final Locale locale;

  public StubConfluenceUser(final String name, final String fullName, final String email, final long directoryId,
      final Locale locale) {
    this.name = name;
    this.fullName = fullName;
    this.email = email;
    this.directoryId = directoryId;
    this.locale = locale;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getFullName() {
    return fullName;
  }

  @Override
  public String getEmail() {
    return email;
  }

  @Override
  public String getDisplayName() {
    return fullName;
  }

  @Override
  public String getEmailAddress() {
    return email;
  }

  @Override
  public long getDirectoryId() {
    return directoryId;
  }

  public Locale getLocale() {
    return locale;
  }

  @Override
  public boolean equals(final Object obj) {
    return obj instanceof StubConfluenceUser && ((StubConfluenceUser) obj).name.equals(name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
