package net.brilara.cryptography.key;

/**
 * A public key (certificate or public key ring), used for encryption and
 * signature validation.
 *
 * @param <T>
 *            The type of the wrapped key.
 */
public interface IPublicCryptographyKey<T> extends ICryptographyKey<T> {
}
