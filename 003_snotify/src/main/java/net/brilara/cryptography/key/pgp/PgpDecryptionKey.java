/*
 * Holds an extracted PGP private key, together with the secret key ring it came from, for
 * decrypting messages. A null private key makes the key INVALID at construction. destroy clears
 * both references and sets INVALID, which is exactly the state isDestroyed checks. The validity
 * constructor builds placeholders with neither reference set.
 */
package net.brilara.cryptography.key.pgp;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPrivateKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;

/**
 * An extracted PGP private key used to decrypt messages, one per key ID.
 */
public class PgpDecryptionKey extends ACryptographyKey<PGPPrivateKey> implements ISecretCryptographyKey<PGPPrivateKey> {

	private PGPPrivateKey privateKey;

	private PGPSecretKeyRing keyRing;

	public PgpDecryptionKey(EKeyValidity validity, EKeySource keySource) {
		super(validity, keySource);
	}

	/**
	 * @param privateKey
	 *            The extracted private key; <code>null</code> gives an INVALID key.
	 * @param keyRing
	 *            The secret key ring holding the key.
	 */
	public PgpDecryptionKey(PGPPrivateKey privateKey, PGPSecretKeyRing keyRing) {
		super();
		this.privateKey = privateKey;
		this.keyRing = keyRing;
		if (privateKey == null) {
			setKeyValidity(EKeyValidity.INVALID);
		}
	}

	@Override
	public PGPPrivateKey getKey() {
		return privateKey;
	}

	public PGPSecretKeyRing getKeyRing() {
		return keyRing;
	}

	@Override
	public ECryptographyType getCryptography() {
		return ECryptographyType.PGP;
	}

	@Override
	public void destroy() {
		setKeyValidity(EKeyValidity.INVALID);
		// Only this object's references are cleared; the PGPPrivateKey object itself is left
		// unchanged.
		privateKey = null;
		keyRing = null;
	}

	@Override
	public boolean isDestroyed() {
		// A placeholder built with INVALID validity also reports itself as destroyed, because both
		// of its references start null.
		return privateKey == null && keyRing == null && getKeyValidity() == EKeyValidity.INVALID;
	}

	@Override
	public String toString() {
		return "PGP Decryption Key. Key Validity: " + getKeyValidity() + "; Key Source: " + getKeySource()
				+ "; Key ID: " + (privateKey == null ? null : PgpUtil.getPrettyId(privateKey.getKeyID()));
	}
}
