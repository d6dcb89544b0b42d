/*
 * Wraps an S/MIME private key and its certificate for decryption. Validity is set to INVALID when
 * no private key is given and by destroy(). destroy() also drops both references, which is what
 * isDestroyed() checks.
 */
package net.brilara.cryptography.key.smime;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.util.SmimeUtil;

/**
 * An S/MIME private key with its certificate, used to decrypt messages; one per
 * recipient ID.
 */
public class SmimeDecryptionKey extends ACryptographyKey<PrivateKey> implements ISecretCryptographyKey<PrivateKey> {

	private PrivateKey privateKey;

	/**
	 * Only stored, never checked: a null certificate leaves a non-null private key valid.
	 */
	private X509Certificate publicCert;

	/**
	 * Holds no key material; getKey and getPublicCert return null.
	 */
	public SmimeDecryptionKey(EKeyValidity validity, EKeySource keySource) {
		super(validity, keySource);
	}

	/**
	 * @param privateKey
	 *            The private key; <code>null</code> gives an INVALID key.
	 * @param publicCert
	 *            The certificate of the key.
	 */
	public SmimeDecryptionKey(PrivateKey privateKey, X509Certificate publicCert) {
		super();
		this.privateKey = privateKey;
		this.publicCert = publicCert;
		// Only the private key decides validity here; the certificate is not compared with it.
		if (privateKey == null) {
			setKeyValidity(EKeyValidity.INVALID);
		}
	}

	@Override
	public PrivateKey getKey() {
		return privateKey;
	}

	public X509Certificate getPublicCert() {
		return publicCert;
	}

	@Override
	public ECryptographyType getCryptography() {
		return ECryptographyType.SMIME;
	}

	@Override
	public void destroy() {
		setKeyValidity(EKeyValidity.INVALID);
		privateKey = null;
		publicCert = null;
	}

	@Override
	public boolean isDestroyed() {
		// Also true for a key built without key material and with validity INVALID.
		return privateKey == null && publicCert == null && getKeyValidity() == EKeyValidity.INVALID;
	}

	@Override
	public String toString() {
		return "S/MIME Decryption Key. Key Validity: " + getKeyValidity() + "; Key Source: " + getKeySource()
				+ "; Serial Number: " + SmimeUtil.getSerialNumber(publicCert);
	}
}
