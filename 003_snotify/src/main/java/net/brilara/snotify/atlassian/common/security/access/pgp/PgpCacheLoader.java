/*
 * Turns a cached encoded key ring for an email into a PgpEncryptionKey, or into a validity-only
 * key for NOT_FOUND or ERROR. AKeyLoader calls loadInternalKey and getValidityKey, and clear drops
 * an entry so the next load finds nothing. Every key from here, real or placeholder, carries the
 * EMAIL source.
 */
package net.brilara.snotify.atlassian.common.security.access.pgp;

import com.atlassian.cache.Cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads PGP public keys taken from received mails out of a host cache keyed by email address. The
 * cache holds the encoded key rings.
 */
public class PgpCacheLoader extends AKeyLoader<PgpEncryptionKey, String> {

	private static final Logger log = LoggerFactory.getLogger(PgpCacheLoader.class);

	private final Cache<String, byte[]> cache;

	public PgpCacheLoader(Cache<String, byte[]> cache) {
		this.cache = cache;
	}

	/**
	 * No entry gives NOT_FOUND; an entry that is unreadable or holds no key for the email gives
	 * ERROR.
	 */
	@Override
	protected PgpEncryptionKey loadInternalKey(String email) throws Exception {
		// A miss gives null, which means no key rather than an error.
		byte[] bytes = cache.get(email);
		if (bytes == null) {
			log.debug("No cached PGP key for email {}.", email);
			return getValidityKey(EKeyValidity.NOT_FOUND);
		}
		try {
			// The bytes may hold several rings; PgpUtil.getKeysForEmail picks the one for this
			// email and gives null when none matches.
			PGPPublicKeyRing ring = PgpUtil.getKeysForEmail(PgpUtil.loadPublicKeys(new ByteArrayInputStream(bytes)), email);
			if (ring == null) {
				log.error("Cached PGP key for email {} holds no key for this email.", email);
				return getValidityKey(EKeyValidity.ERROR);
			}
			PgpEncryptionKey key = new PgpEncryptionKey(ring, email);
			// Marks the key as taken from the mail cache, the same EMAIL source that the
			// placeholders carry.
			key.setKeySource(getKeySource());
			return key;
		} catch (IOException | PGPException e) {
			log.error("Could not parse cached PGP key for email " + email + ". Error message: " + e.getMessage(), e);
			return getValidityKey(EKeyValidity.ERROR);
		}
	}

	/**
	 * Removes the cache entry of the email.
	 */
	public void clear(String email) {
		cache.remove(email);
	}

	@Override
	protected PgpEncryptionKey getValidityKey(EKeyValidity validity) {
		return new PgpEncryptionKey(validity, getKeySource());
	}

	@Override
	public EKeySource getKeySource() {
		return EKeySource.EMAIL;
	}

	@Override
	public ECryptographyType getCryptography() {
		return ECryptographyType.PGP;
	}
}
