/*
 * Stand-in support (no host type): a user of the stand-in host, both its application user and its directory (crowd) user.
 */
package stubs.jira;

import java.util.Locale;
import java.util.Objects;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.crowd.model.user.User;

/** Equal by key, as the host compares application users. The directory user is the object itself. */
public class StubUser implements ApplicationUser, User {

    private final String key;
    private final String name;
    private final String displayName;
    private final String emailAddress;
    private final long directoryId;
    private volatile boolean active = true;
    private volatile Locale locale;

    public StubUser(String key, String name, String displayName, String emailAddress, long directoryId) {
        this.key = Objects.requireNonNull(key, "key");
        this.name = name;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.directoryId = directoryId;
    }

    /** A user whose key and name are both {@code name}, in directory 1. */
    public StubUser(String name, String displayName, String emailAddress) {
        this(name, name, displayName, emailAddress, 1L);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public StubUser setActive(boolean active) {
        this.active = active;
        return this;
    }

    /** The user's own locale; null when the user has chosen none. */
    public Locale getLocale() {
        return locale;
    }

    public StubUser setLocale(Locale locale) {
        this.locale = locale;
        return this;
    }

    @Override
    public User getDirectoryUser() {
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StubUser other && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return name + "(" + key + ")";
    }
}
