package net.brilara.snotify.atlassian.mailer.keysource;

import net.brilara.snotify.atlassian.common.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.IUser;
import net.brilara.snotify.atlassian.common.enums.EKeySource;
import net.brilara.snotify.atlassian.common.security.key.publicly.ISnotifyPublicKey;

/**
 * <p>
 * An implementation of an {@link IKeyLoader} which retrieves the key from a cache. Typically the
 * user properties.
 * </p>
 *
 */
public abstract class ACachedKeyLoader<T extends ISnotifyPublicKey<?>> extends AKeyLoader<T> {
  // The user to look up keys for
  private final IUser<?> user;
  // The properties of the user
  private final ISnotifyUserProperties userProps;

  /**
   * Constructor to create a {@link ACachedKeyLoader}.
   *
   * @param user
   *          the user to look for keys.
   * @param userProps
   *          the properties where the user keys are stored.
   */
  public ACachedKeyLoader(final IUser<?> user, final ISnotifyUserProperties userProps) {
    super();

    // Both checks run before any field is set, so no instance exists with a null user or null
    // properties, and subclasses use the getters without null checks.
    if (user == null) {
      throw new IllegalArgumentException("User must not be null.");
    }

    if (userProps == null) {
      throw new IllegalArgumentException("User Properties must not be null.");
    }

    this.user = user;
    this.userProps = userProps;
  }

  /**
   * Getter for the user, which will be examined for keys.
   *
   * @return the user
   */
  public IUser<?> getUser() {
    return user;
  }

  /**
   * Getter for the user properties where the user keys are stored.
   *
   * @return the users properties
   */
  public ISnotifyUserProperties getUserProperties() {
    return userProps;
  }

  @Override
  public EKeySource getKeySource() {
    // Validity keys built through getKeySource() carry UNKNOWN unless a subclass overrides this; a
    // successfully loaded cached key takes its source from elsewhere.
    return EKeySource.UNKNOWN;
  }
}
