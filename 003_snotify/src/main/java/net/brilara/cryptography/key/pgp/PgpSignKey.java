/*
 * Wraps a PGP secret key ring and a private copy of its password for signing. The constructor
 * picks the newest usable signing key with findSignKey. It marks the key INVALID when there is no
 * such key or when the email does not match the master key. Otherwise it proves the password by
 * extracting the private key once. The getters return the stored references. destroy() clears the
 * password copy and drops the ring and key, after which isDestroyed() reports true.
 */
package net.brilara.cryptography.key.pgp;

import java.util.Iterator;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A PGP secret key ring with its password, used to sign messages. The key is the
 * newest valid signing key of the ring.
 */
public class PgpSignKey extends ACryptographyKey<PGPSecretKey> implements ISecretCryptographyKey<PGPSecretKey> {

	private static final Logger log = LoggerFactory.getLogger(PgpSignKey.class);

	private PGPSecretKeyRing keyRing;

	private PGPSecretKey signKey;

	/**
	 * Owned copy of the caller's password, or null when null was given; destroy() clears its
	 * contents and then drops it.
	 */
	private char[] password;

	/**
	 * Holds no key material: keyRing, signKey and password stay null, so only the given validity
	 * and source mean anything.
	 */
	public PgpSignKey(EKeyValidity validity, EKeySource keySource) {
		super(validity, keySource);
	}

	/**
	 * @throws PGPException
	 *             If the password does not unlock the signing key.
	 */
	public PgpSignKey(PGPSecretKeyRing keyRing, char[] password) throws PGPException {
		this(keyRing, password, null);
	}

	/**
	 * The key is INVALID if the ring has no valid signing key or, with an email given, the master
	 * key has no user ID containing the email.
	 *
	 * @throws PGPException
	 *             If the password does not unlock the signing key.
	 */
	public PgpSignKey(PGPSecretKeyRing keyRing, char[] password, String email) throws PGPException {
		super();
		if (keyRing == null) {
			throw new IllegalArgumentException("Key ring must not be null.");
		}
		this.keyRing = keyRing;
		// A copy, so destroy() does not clear the array of the caller.
		this.password = password == null ? null : password.clone();
		// Chosen before the email check, so after an email mismatch getKey still returns this key
		// even though the validity is INVALID.
		this.signKey = findSignKey(keyRing);
		if (signKey == null) {
			log.warn("No valid signing key found in key ring with master key ID: {}",
					PgpUtil.getPrettyId(keyRing.getPublicKey()));
			setKeyValidity(EKeyValidity.INVALID);
			return;
		}
		// The email is checked against the ring's master public key, not against the chosen
		// signing key.
		if (email != null && !PgpUtil.isKeyForEmail(keyRing.getPublicKey(), email)) {
			log.warn("Key ring is no match for email address: {}", email);
			setKeyValidity(EKeyValidity.INVALID);
			return;
		}
		// Throws if the password is wrong.
		signKey.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(this.password));
	}

	/**
	 * Newest key of the ring that holds private key material, can sign (key flag 2, or no flags
	 * at all), is not revoked and not expired.
	 */
	private static PGPSecretKey findSignKey(PGPSecretKeyRing keyRing) {
		PGPSecretKey newest = null;
		for (Iterator<PGPSecretKey> iter = keyRing.getSecretKeys(); iter.hasNext();) {
			PGPSecretKey key = iter.next();
			PGPPublicKey publicKey = key.getPublicKey();
			// Keys that cannot sign, that hold no private key material or that carry a revocation
			// are never candidates.
			if (!key.isSigningKey() || key.isPrivateKeyEmpty() || publicKey.hasRevocation()) {
				continue;
			}
			long validSeconds = publicKey.getValidSeconds();
			// A validSeconds of 0 means the key never expires. Example: a key created at T ms with
			// 86400 valid seconds expires at T + 86,400,000 ms. The multiplication by 1000L is
			// done in long arithmetic.
			if (validSeconds != 0L && validSeconds * 1000L + publicKey.getCreationTime().getTime() < System.currentTimeMillis()) {
				continue;
			}
			boolean keyFlagsUsed = false;
			boolean signFlag = false;
			// Only signatures whose hashed subpackets carry nonzero key flags count. If any of
			// them has bit 2 set, the key may sign. Example: flags 0x03 gives 3 & 2 = 2, which
			// passes; 0x0C gives 0, which fails.
			for (Iterator<PGPSignature> signatures = publicKey.getSignatures(); signatures.hasNext();) {
				PGPSignatureSubpacketVector packets = signatures.next().getHashedSubPackets();
				if (packets != null && packets.getKeyFlags() != 0) {
					keyFlagsUsed = true;
					// 2 is the key flag for signing data
					signFlag = signFlag || (packets.getKeyFlags() & 2) != 0;
				}
			}
			// Rejects a key only when flags exist and none of them allows signing; a key with no
			// flags at all is kept.
			if (keyFlagsUsed && !signFlag) {
				continue;
			}
			// The comparison is strict, so among keys with equal creation times the first one
			// iterated is kept.
			if (newest == null || newest.getPublicKey().getCreationTime().before(publicKey.getCreationTime())) {
				newest = key;
			}
		}
		// Null when no key passed every check, which makes the constructor mark the key INVALID.
		return newest;
	}

	@Override
	public PGPSecretKey getKey() {
		return signKey;
	}

	public PGPSecretKeyRing getKeyRing() {
		return keyRing;
	}

	/**
	 * Returns the internal array itself, so a change by the caller changes the stored password,
	 * and destroy() clears what the caller holds.
	 */
	public char[] getPassword() {
		return password;
	}

	@Override
	public ECryptographyType getCryptography() {
		return ECryptographyType.PGP;
	}

	@Override
	public void destroy() {
		setKeyValidity(EKeyValidity.INVALID);
		SecurityUtil.clearPassword(password);
		password = null;
		signKey = null;
		keyRing = null;
	}

	@Override
	public boolean isDestroyed() {
		// Also true for a key built without key material whose validity is INVALID.
		return signKey == null && keyRing == null && getKeyValidity() == EKeyValidity.INVALID;
	}

	@Override
	public String toString() {
		return "PGP Sign Key. Key Validity: " + getKeyValidity() + "; Key Source: " + getKeySource() + "; Key ID: "
				+ PgpUtil.getPrettyId(signKey);
	}
}
