/*
 * Builds keys without key material that carry only a validity and a cryptography type, so an
 * outcome such as a missing key can pass through the same key interfaces as a real key. The
 * private constructor leaves the static factory as the only way to create one, and the source
 * starts as UNKNOWN.
 */
package net.brilara.cryptography.key;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;

/**
 * A key without key material that only carries a validity, e.g. to tell that no
 * key was found.
 *
 * @param <T>
 *            The type of the (missing) key.
 */
public class ValidityKey<T> extends ACryptographyKey<T> implements IPublicCryptographyKey<T> {

    private final ECryptographyType cryptography;

    private ValidityKey(final EKeyValidity keyValidity , final ECryptographyType cryptography) {
        super(keyValidity, EKeySource.UNKNOWN);
        this.cryptography = cryptography;
    }

    /**
     * @param keyValidity
     *            Validity of the key
     * @param cryptography
     *            Cryptography of the key
     * @return A key without key material
     */
    public static <T> ValidityKey<T> key(final EKeyValidity keyValidity , final ECryptographyType cryptography) {
        return new ValidityKey<>(keyValidity, cryptography);
    }

    @Override
    public T getKey() {
        // Always null, so callers learn the outcome from the validity alone.
        return null;
    }

    @Override
    public ECryptographyType getCryptography() {
        return cryptography;
    }

    @Override
    public String toString() {
        return "Validity Key. Key Validity: " + getKeyValidity() + "; Key Source: " + getKeySource()
                + "; Cryptography: " + cryptography;
    }
}
