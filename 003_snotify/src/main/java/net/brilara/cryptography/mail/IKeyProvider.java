package net.brilara.cryptography.mail;

import net.brilara.cryptography.key.ICryptographyKey;

/**
 * Supplies the key for an ID, e.g. a PGP key ID or an S/MIME recipient ID.
 *
 * @param <U>
 *            The type of the ID.
 * @param <T>
 *            The type of the key.
 */
@FunctionalInterface
public interface IKeyProvider<U, T extends ICryptographyKey<?>> {

    /**
     * @param id
     *            The ID of the key
     * @return The key, never <code>null</code> if a key with a validity can be given
     */
    T getKey(U id);
}
