package net.brilara.snotify.atlassian.mailer.keysource;

import net.brilara.snotify.atlassian.common.enums.EKeySource;
import net.brilara.snotify.atlassian.common.security.key.ISnotifyKey;

/**
 * An interface to load keys from various sources.
 *
 */
public interface IKeyLoader<T extends ISnotifyKey<?>> {
  /**
   * Method to load a specific key.
   *
   * @return the loaded key or <code>null</code> if no key could be loaded.
   */
  T loadKey();

  /**
   * Method to get the key source of this key loader.
   *
   * @return the {@link EKeySource} this instance loads keys from.
   */
  EKeySource getKeySource();
}
