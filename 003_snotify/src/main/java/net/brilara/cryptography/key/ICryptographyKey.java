package net.brilara.cryptography.key;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;

/**
 * A key of the cryptography library.
 *
 * @param <T>
 *            The type of the wrapped key.
 */
public interface ICryptographyKey<T> {

    /**
     * @return The wrapped key, or <code>null</code> if there is none.
     */
    T getKey();

    /**
     * @return The validity of the key.
     */
    EKeyValidity getKeyValidity();

    /**
     * @return <code>true</code> if the key is {@link EKeyValidity#VALID}.
     */
    boolean isValid();

    /**
     * @return The source the key was loaded from.
     */
    EKeySource getKeySource();

    /**
     * @return The cryptography the key belongs to.
     */
    ECryptographyType getCryptography();
}
