/*
 * Wraps a PGP public key for signature validation. The key-less constructors carry only a validity
 * and a source, and a null key from the key constructor gives a NOT_FOUND key.
 */
package net.brilara.cryptography.key.pgp;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;

/**
 * A PGP public key used to validate signatures, looked up by key ID.
 */
public class PgpValidationKey extends ACryptographyKey<PGPPublicKey> implements IPublicCryptographyKey<PGPPublicKey> {

	/**
	 * Null for the two validity-only constructors, so getKey returns null there.
	 */
	private final PGPPublicKey key;

	public PgpValidationKey(EKeyValidity validity) {
		this(validity, EKeySource.UNKNOWN);
	}

	public PgpValidationKey(EKeyValidity validity, EKeySource keySource) {
		super(validity, keySource);
		this.key = null;
	}

	/**
	 * @param key
	 *            The public key; <code>null</code> gives a NOT_FOUND key.
	 */
	public PgpValidationKey(PGPPublicKey key) {
		// With a non-null key, the validity stays whatever the base constructor set; nothing here
		// checks the key itself.
		super();
		this.key = key;
		if (key == null) {
			setKeyValidity(EKeyValidity.NOT_FOUND);
		}
	}

	@Override
	public PGPPublicKey getKey() {
		return key;
	}

	@Override
	public ECryptographyType getCryptography() {
		return ECryptographyType.PGP;
	}

	@Override
	public String toString() {
		return "PGP Validation Key. Key Validity: " + getKeyValidity() + "; Key Source: " + getKeySource()
				+ "; Key ID: " + PgpUtil.getPrettyId(key);
	}
}
