/*
 * Wraps a PGP public key ring for encrypting messages. The ring constructor picks the first master
 * key and, among all keys whose algorithm, key flags, revocation and expiry allow encryption, the
 * newest one. It marks the key INVALID when either is missing or when the master key does not
 * match a given email. getKey returns the chosen key, while the ring, the master key and lookups
 * by key ID stay available. Instances from the validity constructor are placeholders, for which
 * getKeyRing, getMasterKey, getKey and getEncoded return null.
 */
package net.brilara.cryptography.key.pgp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureSubpacketVector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A PGP public key ring used to encrypt messages. The key is the newest valid
 * encryption key of the ring.
 */
public class PgpEncryptionKey extends ACryptographyKey<PGPPublicKey> implements IPublicCryptographyKey<PGPPublicKey> {

	private static final Logger log = LoggerFactory.getLogger(PgpEncryptionKey.class);

	private final PGPPublicKeyRing ring;
	private final PGPPublicKey masterKey;
	/**
	 * Null when no key of the ring qualifies; the constructor then marks the key INVALID.
	 */
	private final PGPPublicKey encryptionKey;

	/**
	 * Carries only a validity and a source; the key and ring are null.
	 */
	public PgpEncryptionKey(EKeyValidity validity, EKeySource keySource) {
		super(validity, keySource);
		this.ring = null;
		this.masterKey = null;
		this.encryptionKey = null;
	}

	/**
	 * Creates a PGP key from a key ring and the corresponding master key.
	 *
	 * @param ring
	 *            The key ring to read the key from.
	 */
	public PgpEncryptionKey(PGPPublicKeyRing ring) {
		// Skips the email check; only the master key and encryption key are required.
		this(ring, null);
	}

	/**
	 * Creates a PGP key from a key ring and the corresponding master key. The
	 * validity is automatically checked: the ring needs a master key and a
	 * valid encryption key, and the master key must match the email, if given.
	 *
	 * @param ring
	 *            The key ring to read the key from.
	 * @param email
	 *            The email to verify the key ring with.
	 */
	public PgpEncryptionKey(PGPPublicKeyRing ring, String email) {
		super();

		if (ring == null) {
			// A null ring throws instead of giving an INVALID key, so placeholders come only from
			// the validity constructor.
			throw new IllegalArgumentException("Key ring must not be null.");
		}

		this.ring = ring;
		// Both lookups run even when the master key is missing, so encryptionKey can be set on a
		// key that ends up INVALID.
		this.masterKey = findMasterKey(ring);
		this.encryptionKey = findEncryptionKey(ring);
		// The checks run in order, so only the first failing reason is logged, but each one yields
		// INVALID.
		if (this.masterKey == null) {
			log.warn("Passed key ring has no master key. Maybe key ring is corrupt.");
			setKeyValidity(EKeyValidity.INVALID);
		} else if (this.encryptionKey == null) {
			log.warn("No valid encryption key was found to encrypt emails. Corresponding master key ID: {}",
					PgpUtil.getPrettyId(this.masterKey));
			setKeyValidity(EKeyValidity.INVALID);
		} else if (email != null && !isKeyForEmail(masterKey, email)) {
			log.warn("Key ring is no match for email address: {}", email);
			setKeyValidity(EKeyValidity.INVALID);
		}
	}

	/**
	 * Returns the first key flagged as master, or null if the ring has none.
	 */
	private static PGPPublicKey findMasterKey(PGPPublicKeyRing ring) {
		for (Iterator<PGPPublicKey> iter = ring.iterator(); iter.hasNext();) {
			PGPPublicKey key = iter.next();
			if (key.isMasterKey()) {
				log.debug("Master key ID: {}", PgpUtil.getPrettyId(key));
				return key;
			}
		}
		return null;
	}

	private static boolean isKeyForEmail(PGPPublicKey key, String email) {
		return PgpUtil.isKeyForEmail(key, email);
	}

	/**
	 * Among the ring's keys that pass isValidEncryptionKey, the master key included, the newest
	 * creation time wins. Equal times keep the earlier key, and the result is null if none
	 * qualify.
	 */
	private static PGPPublicKey findEncryptionKey(PGPPublicKeyRing ring) {
		List<PGPPublicKey> keys = new ArrayList<>();
		for (Iterator<PGPPublicKey> iter = ring.iterator(); iter.hasNext();) {
			PGPPublicKey key = iter.next();
			// The master key is tested like any subkey, so a master key that can encrypt competes
			// with the subkeys on creation time.
			if (isValidEncryptionKey(key)) {
				keys.add(key);
			}
		}

		PGPPublicKey newestKey = null;
		for (PGPPublicKey key : keys) {
			// Example: keys created at 10:00, at 12:00 and again at 12:00 give the first 12:00
			// key, because before is strict and a tie never replaces the current pick.
			if (newestKey == null || newestKey.getCreationTime().before(key.getCreationTime())) {
				newestKey = key;
			}
		}
		// Returns early so the master key lookup, needed only for the log message, is skipped.
		if (!log.isDebugEnabled()) {
			return newestKey;
		}
		if (newestKey == null) {
			log.debug("No key found that can be used for encryption. Master key ID: {}",
					PgpUtil.getPrettyId(findMasterKey(ring)));
		} else {
			log.debug("Using key with ID {}. Creation time: {}",
					Long.toHexString(newestKey.getKeyID()).toUpperCase(),
					newestKey.getCreationTime());
		}
		return newestKey;
	}

	/**
	 * The algorithm must support encryption. If any hashed signature carries key flags, one of
	 * them must include bit 4, while keys with no flags at all pass. Revoked keys fail. A
	 * validSeconds of 0 means no expiry; otherwise a key created at t with 86400 seconds stays
	 * valid until t plus one day.
	 */
	private static boolean isValidEncryptionKey(PGPPublicKey key) {
		String prettyKeyId = PgpUtil.getPrettyId(key);
		// isEncryptionKey depends only on the public key algorithm, so keys of signing-only
		// algorithms are rejected before their signatures are read.
		if (!key.isEncryptionKey()) {
			log.debug("Algorithm for key with ID {} can not be used for encryption.", prettyKeyId);
			return false;
		}
		boolean keyFlagsUsed = false;
		boolean encryptionFlag = false;
		// Example: a key with a signature whose flags are 12 passes, since 12 & 4 is 4. A key
		// whose only flags are 2 fails. A key with no key flags subpacket reads 0 on every
		// signature and passes. The loop stops at the first signature that carries bit 4.
		for (@SuppressWarnings("unchecked")
		Iterator<PGPSignature> signatures = key.getSignatures(); signatures.hasNext();) {
			PGPSignature signature = signatures.next();
			PGPSignatureSubpacketVector packets = signature.getHashedSubPackets();
			// Signatures without hashed subpackets count neither for nor against the flag check.
			if (packets == null) {
				continue;
			}
			int keyFlags = packets.getKeyFlags();
			keyFlagsUsed = keyFlagsUsed || keyFlags != 0;
			// 4 is the key flag for encrypting communications
			if ((keyFlags & 4) == 0) {
				continue;
			}
			encryptionFlag = true;
			break;
		}

		// Flags are checked before revocation, so a revoked key that also lacks the flag logs only
		// the flag reason.
		if (!encryptionFlag && keyFlagsUsed) {
			log.debug("Key with ID {} has not the necessary flags for an encryption key.", prettyKeyId);
			return false;
		} else if (key.hasRevocation()) {
			log.debug("Key with ID {} has been revoked.", prettyKeyId);
			return false;
		}

		long validSeconds = key.getValidSeconds();
		// The expiry instant itself still counts as valid because of >=. Seconds are turned into
		// milliseconds to match getTime and currentTimeMillis.
		boolean valid = validSeconds == 0L
				|| validSeconds * 1000L + key.getCreationTime().getTime() >= System.currentTimeMillis();
		if (!valid) {
			log.debug("Key with ID {} is no loger valid. Expired: {}", prettyKeyId,
					new Date(validSeconds * 1000L + key.getCreationTime().getTime()));
		} else {
			log.debug("Key with ID {} can be used for encryption.", prettyKeyId);
		}
		return valid;
	}

	/**
	 * @return The newest valid encryption key of the ring, or <code>null</code>.
	 */
	@Override
	public PGPPublicKey getKey() {
		return encryptionKey;
	}

	public PGPPublicKey getMasterKey() {
		return masterKey;
	}

	public PGPPublicKeyRing getKeyRing() {
		return ring;
	}

	public PGPPublicKey getKey(long keyId) {
		// Placeholders have no ring, so every key ID gives null for them.
		if (ring == null) {
			return null;
		}
		// Any key of the ring, master or subkey, is returned by its ID, not only the chosen
		// encryption key.
		return ring.getPublicKey(keyId);
	}

	/**
	 * @return The binary encoded key ring, or <code>null</code> if there is none.
	 */
	public byte[] getEncoded() throws IOException {
		if (this.ring == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		// The true argument asks for the transfer encoding, which leaves out local trust packets.
		this.ring.encode(baos, true);
		return baos.toByteArray();
	}

	/**
	 * @return The first supported symmetric algorithm the key ring prefers, else AES 128.
	 */
	public int getSymmetricKeyAlgorithm() {
		// The ring's preference order is kept, so the first supported entry wins. An empty list,
		// or one with no supported algorithm, falls back to AES 128.
		for (int algorithm : PgpUtil.getPreferredSymmetricKeyAlgorithms(ring)) {
			if (PgpUtil.isSupportedSymmetricKeyAlgorithm(algorithm)) {
				return algorithm;
			}
		}
		return SymmetricKeyAlgorithmTags.AES_128;
	}

	@Override
	public ECryptographyType getCryptography() {
		return ECryptographyType.PGP;
	}

	@Override
	public String toString() {
		return "PGP Encryption Key. Key Validity: " + getKeyValidity() + "; Key Source: " + getKeySource()
				+ "; Key ID: " + PgpUtil.getPrettyId(encryptionKey) + "; Master Key ID: " + PgpUtil.getPrettyId(masterKey);
	}
}
