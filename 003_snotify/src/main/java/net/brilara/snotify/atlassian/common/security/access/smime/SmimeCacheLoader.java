/*
 * Wraps a cached X509 certificate for an email in an SmimeEncryptionKey tagged EMAIL, or returns a
 * NOT_FOUND placeholder on a miss. Entries are stored already parsed, so this method itself never
 * returns ERROR; clear removes an entry so the next load misses.
 */
package net.brilara.snotify.atlassian.common.security.access.smime;

import com.atlassian.cache.Cache;

import java.security.cert.X509Certificate;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads S/MIME certificates taken from received mails out of a host cache keyed by email address.
 */
public class SmimeCacheLoader extends AKeyLoader<SmimeEncryptionKey, String> {

	private static final Logger log = LoggerFactory.getLogger(SmimeCacheLoader.class);

	/**
	 * Values are parsed certificates, unlike the byte arrays of the PGP cache, so nothing is
	 * decoded on load.
	 */
	private final Cache<String, X509Certificate> cache;

	public SmimeCacheLoader(Cache<String, X509Certificate> cache) {
		this.cache = cache;
	}

	/**
	 * No entry gives NOT_FOUND; otherwise the key checks the certificate against the email.
	 */
	@Override
	protected SmimeEncryptionKey loadInternalKey(String email) throws Exception {
		X509Certificate certificate = cache.get(email);
		if (certificate == null) {
			log.debug("No cached S/MIME certificate for email {}.", email);
			return getValidityKey(EKeyValidity.NOT_FOUND);
		}
		// The certificate is paired with the email it was cached under.
		SmimeEncryptionKey key = new SmimeEncryptionKey(certificate, email);
		key.setKeySource(getKeySource());
		return key;
	}

	/**
	 * Removes the cache entry of the email.
	 */
	public void clear(String email) {
		cache.remove(email);
	}

	@Override
	protected SmimeEncryptionKey getValidityKey(EKeyValidity validity) {
		return new SmimeEncryptionKey(validity, getKeySource());
	}

	@Override
	public EKeySource getKeySource() {
		return EKeySource.EMAIL;
	}

	@Override
	public ECryptographyType getCryptography() {
		return ECryptographyType.SMIME;
	}
}
