package net.brilara.snotify.atlassian.mailer.keysource;

import net.brilara.snotify.atlassian.common.enums.EKeySource;
import net.brilara.snotify.atlassian.common.security.key.ISnotifyKey;

/**
 * An implementation of {@link IKeyLoader} which will statically return the key passed in the
 * constructor of this object.
 *
 */
public class StaticKeyLoader<T extends ISnotifyKey<?>> implements IKeyLoader<T> {
  // The key to return
  private final T key;

  /**
   * Constructor to create a {@link StaticKeyLoader} with a specific key supplied.
   *
   * @param key
   *          the key to return, must not be <code>null</code>
   */
  public StaticKeyLoader(final T key) {
    super();
    this.key = key;

    // Throwing from the constructor means no instance escapes, so assigning before the check is
    // harmless.
    if (key == null) {
      throw new IllegalArgumentException("Key must not be null.");
    }
  }

  @Override
  public T loadKey() {
    return this.key;
  }

  @Override
  public EKeySource getKeySource() {
    // The source is whatever the supplied key was built with, not a fixed value of this loader.
    return this.key.getKeySource();
  }
}
