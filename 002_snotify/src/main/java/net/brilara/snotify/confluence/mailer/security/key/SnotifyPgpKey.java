package net.brilara.snotify.confluence.mailer.security.key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.brilara.snotify.confluence.mailer.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureSubpacketVector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A PGP key.
 */
public class SnotifyPgpKey extends ASnotifyKey<PGPPublicKey> {

	private static final Logger log = LoggerFactory.getLogger(SnotifyPgpKey.class);

	private final PGPPublicKeyRing ring;
	private final PGPPublicKey masterKey;
	private final PGPPublicKey encryptionKey;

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
		String userId = null;
		for (Iterator<String> iter = key.getUserIDs(); iter.hasNext();) {
			userId = iter.next();
			if (userId.toLowerCase().contains(email.toLowerCase())) {
				return true;
			}
		}
		return false;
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
			if (isValidEncryptionKey(key)) {
				keys.add(key);
			}
		}

		PGPPublicKey newestKey = null;
		for (PGPPublicKey key : keys) {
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
		if (!key.isEncryptionKey()) {
			log.debug("Algorithm for key with ID {} can not be used for encryption.", prettyKeyId);
			return false;
		}
		boolean keyFlagsUsed = false;
		boolean encryptionFlag = false;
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

		if (!encryptionFlag && keyFlagsUsed) {
			log.debug("Key with ID {} has not the necessary flags for an encryption key.", prettyKeyId);
			return false;
		} else if (key.hasRevocation()) {
			log.debug("Key with ID {} has been revoked.", prettyKeyId);
			return false;
		}

		long validSeconds = key.getValidSeconds();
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
	 * Creates a PGP key from the key ring of the collection whose master key
	 * matches the given email address. The validity is automatically checked.
	 *
	 * @param collection
	 *            The collection to read the key from.
	 * @param email
	 *            The email to verify with the collection.
	 */
	public SnotifyPgpKey(PGPPublicKeyRingCollection collection, String email) {
		super();

		if (collection == null) {
			throw new IllegalArgumentException("Key ring collection must not be null.");
		} else if (email == null) {
			throw new IllegalArgumentException("Email address must not be null.");
		}

		log.debug("Looking up key ring for email {}.", email);
		PGPPublicKeyRing matchedRing = null;
		PGPPublicKey matchedMasterKey = null;
		// The loop stops at the first ring whose master key matches the email, and later rings are
		// never examined.
		for (Iterator<PGPPublicKeyRing> iterRing = collection.iterator(); iterRing
				.hasNext()
				&& matchedRing == null;) {
			PGPPublicKeyRing ring = iterRing.next();
			PGPPublicKey key = findMasterKey(ring);
			if (key == null) {
				log.warn(
						"Passed key ring collection contains a ring without a corresponding master key. Maybe key ring is corrupt.");
				continue;
			}

			if (isKeyForEmail(key, email)) {
				log.debug("Master key (ID: {}) is valid for email {}.", PgpUtil.getPrettyId(key), email);

				matchedRing = ring;
				matchedMasterKey = key;
				continue;
			}

			// Everything below only builds debug output for a non-matching ring.
			if (!log.isDebugEnabled()) {
				continue;
			}

			ArrayList<String> ids = new ArrayList<>();
			for (Iterator<String> iter = key.getUserIDs(); iter.hasNext();) {
				ids.add(iter.next());
			}

			String prettyKeyId = PgpUtil.getPrettyId(key);
			if (ids.isEmpty()) {
				log.debug("Key with ID {} does not contain any user IDs.", prettyKeyId);
				continue;
			}

			log.debug("Key with ID {} does not match email {}. It has the following user IDs: {}",
					new Object[] { prettyKeyId, email, ids });
		}

		if (matchedRing != null) {
			this.ring = matchedRing;
			this.masterKey = matchedMasterKey;
			// A matching ring without a usable encryption key is INVALID; otherwise validity keeps
			// its VALID default.
			this.encryptionKey = findEncryptionKey(matchedRing);
			if (this.encryptionKey == null) {
				log.warn(
						"No valid encryption key was found to encrypt emails. Corresponding master key ID: {}",
						PgpUtil.getPrettyId(this.masterKey));
				setKeyValidity(EKeyValidity.INVALID);
			}
		} else {
			log.warn("No matching key ring found for email address: {}", email);
			this.ring = null;
			this.masterKey = null;
			this.encryptionKey = null;
			setKeyValidity(EKeyValidity.INVALID);
		}
	}

	/**
	 * Creates a PGP key from a key ring and the corresponding master key.
	 *
	 * @param ring
	 *            The key ring to read the key from.
	 */
	public SnotifyPgpKey(PGPPublicKeyRing ring) {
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
	public SnotifyPgpKey(PGPPublicKeyRing ring, String email) {
		super();

		if (ring == null) {
			throw new IllegalArgumentException("Key ring must not be null.");
		}

		this.ring = ring;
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
	 * Carries only a validity. getEncoded, getKey, getMasterKey and getEncryptionKey return null.
	 */
	public SnotifyPgpKey(EKeyValidity validity) {
		super();

		this.ring = null;
		this.masterKey = null;
		this.encryptionKey = null;
		setKeyValidity(validity);
	}

	@Override
	public byte[] getEncoded() throws IOException {
		if (this.ring == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		this.ring.encode(baos, true);
		return baos.toByteArray();
	}

	public PGPPublicKey getMasterKey() {
		return masterKey;
	}

	@Override
	public PGPPublicKey getEncryptionKey() {
		return encryptionKey;
	}

	public PGPPublicKey getKey(long keyId) {
		if (ring == null) {
			return null;
		}
		return ring.getPublicKey(keyId);
	}
}
