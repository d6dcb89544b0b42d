package net.brilara.cryptography.key.loader;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.ICryptographyKey;

/**
 * An interface to load keys from various sources.
 *
 */
public interface IKeyLoader<T extends ICryptographyKey<?>, U> {
  /**
   * Method to load a specific key.
   *
   * @param id
   *          the ID of the key, e.g. an email address or a key ID.
   * @return the loaded key or <code>null</code> if no key could be loaded.
   */
  T loadKey(U id);

  /**
   * Method to get the key source of this key loader.
   *
   * @return the {@link EKeySource} this instance loads keys from.
   */
  EKeySource getKeySource();

  /**
   * @return the cryptography of the keys this instance loads.
   */
  ECryptographyType getCryptography();
}
