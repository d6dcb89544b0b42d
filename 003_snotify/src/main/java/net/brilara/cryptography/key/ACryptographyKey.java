/*
 * Holds the state every key shares: a validity, a source and a purpose. Each null argument is
 * replaced by a default, so the getters never return null. Validity starts as VALID and source as
 * UNKNOWN. Subclasses change the validity through the protected setter, while the public source
 * setter lets a loader stamp the source after it builds a key. The purpose is fixed at
 * construction, and isValid checks only for VALID.
 */
package net.brilara.cryptography.key;

import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;

/**
 * Base of all keys: holds validity, source and purpose.
 *
 * @param <T>
 *            The type of the wrapped key.
 */
public abstract class ACryptographyKey<T> implements ICryptographyKey<T> {

    private EKeyValidity keyValidity = EKeyValidity.VALID;

    private EKeySource keySource = EKeySource.UNKNOWN;

    private final EKeyPurpose keyPurpose;

    protected ACryptographyKey() {
        this(EKeyPurpose.UNKNOWN);
    }

    protected ACryptographyKey(final EKeyPurpose keyPurpose) {
        this.keyPurpose = keyPurpose == null ? EKeyPurpose.UNKNOWN : keyPurpose;
    }

    protected ACryptographyKey(final EKeyValidity keyValidity , final EKeySource keySource) {
        // Chains to the no-argument constructor, so the purpose is UNKNOWN, and the two setters
        // then apply their null fallbacks.
        this();
        setKeyValidity(keyValidity);
        setKeySource(keySource);
    }

    @Override
    public EKeyValidity getKeyValidity() {
        return keyValidity;
    }

    /**
     * Null falls back to VALID, so getKeyValidity never returns null.
     */
    protected void setKeyValidity(final EKeyValidity keyValidity) {
        this.keyValidity = keyValidity == null ? EKeyValidity.VALID : keyValidity;
    }

    @Override
    public boolean isValid() {
        return keyValidity == EKeyValidity.VALID;
    }

    @Override
    public EKeySource getKeySource() {
        return keySource;
    }

    /**
     * Null falls back to UNKNOWN.
     */
    public void setKeySource(final EKeySource keySource) {
        this.keySource = keySource == null ? EKeySource.UNKNOWN : keySource;
    }

    public EKeyPurpose getKeyPurpose() {
        return keyPurpose;
    }
}
