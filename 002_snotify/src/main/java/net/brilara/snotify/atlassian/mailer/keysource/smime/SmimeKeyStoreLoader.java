/*
 * Looks up the S/MIME certificate for one email address in a given key store and turns the result
 * into a key tagged with the KEYSTORE source. A valid certificate is tried first. If there is
 * none, a second lookup for any certificate for the address separates a certificate that exists
 * but is not valid from no certificate at all. A key-store or certificate error gives an ERROR
 * key.
 */
package net.brilara.snotify.atlassian.mailer.keysource.smime;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import net.brilara.snotify.atlassian.common.enums.EncryptionKeySource;
import net.brilara.snotify.atlassian.common.security.key.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.key.SnotifySmimeKey;
import net.brilara.snotify.atlassian.common.util.CertUtil;
import net.brilara.snotify.atlassian.mailer.keysource.IKeyLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Key loader for S/MIME certificates from a key store.
 * 
 */
public class SmimeKeyStoreLoader implements IKeyLoader<SnotifySmimeKey> {

	private static final Logger log = LoggerFactory.getLogger(SmimeKeyStoreLoader.class);

	private final KeyStore keyStore;
	private final String email;

	/**
	 * Both arguments are required and null throws IllegalArgumentException, which is why loadKey
	 * does no checks of its own.
	 */
	public SmimeKeyStoreLoader(KeyStore keyStore, String email) {
		this.keyStore = keyStore;
		this.email = email;

		// Null check
		if (keyStore == null) {
			throw new IllegalArgumentException("Key Store must not be null.");
		}
		if (email == null) {
			throw new IllegalArgumentException("Email must not be null.");
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public SnotifySmimeKey loadKey() {
		// Preconditions already checked in Constructor
		log.info("Looking up S/MIME certificate for email {} in key store.", getEmail());

		// Only this valid-certificate path passes the email into the key.
		X509Certificate certificate = CertUtil.getValidCertForEmail(getKeyStore(), getEmail());
		if (certificate != null) {
			log.info("Found valid S/MIME certificate for email {} in key store.", getEmail());
			log.trace("Found certificate: {}", certificate);

			SnotifySmimeKey key = new SnotifySmimeKey(certificate, getEmail());
			key.setKeySource(getKeySource());
			return key;

		} else {
			// Fallback lookup without the validity filter. Its checked exceptions end the lookup
			// with an ERROR key instead of propagating.
			try {
				certificate = CertUtil.getCertForEmail(getKeyStore(), getEmail());
			} catch (KeyStoreException | CertificateException e) {
				log.warn("Could not load certificate from key store for email " + getEmail() + ".",
						e);
				return new SnotifySmimeKey(EKeyValidity.ERROR, getKeySource());
			}

			log.info("Found no valid S/MIME certificate for email {} in key store.", getEmail());
			log.trace("Found certificate: {}", certificate);

			SnotifySmimeKey key;
			// No certificate at all gives NOT_FOUND. Otherwise the key is built from the
			// certificate alone, without the email.
			if (certificate == null) {
				key = new SnotifySmimeKey(EKeyValidity.NOT_FOUND);
			} else {
				key = new SnotifySmimeKey(certificate);
			}
			key.setKeySource(getKeySource());
			return key;
		}
	}

	@Override
	public EncryptionKeySource getKeySource() {
		return EncryptionKeySource.KEYSTORE;
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	public String getEmail() {
		return email;
	}

	@Override
	public String toString() {
		return "Key Store: " + keyStore;
	}

}
