package net.brilara.cryptography.key;

import javax.security.auth.Destroyable;

/**
 * A secret key, used for signing and decryption. It can be destroyed once it is
 * no longer needed.
 *
 * @param <T>
 *            The type of the wrapped key.
 */
public interface ISecretCryptographyKey<T> extends ICryptographyKey<T>, Destroyable {
}
