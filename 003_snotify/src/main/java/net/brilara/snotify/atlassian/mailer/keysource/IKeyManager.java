/*
 * Contract for obtaining a cryptography key for a given identifier.
 */
package net.brilara.snotify.atlassian.mailer.keysource;

import net.brilara.cryptography.key.ICryptographyKey;

public interface IKeyManager<T extends ICryptographyKey<?>, U> {
  public T getKey(U forId);
}
