package net.brilara.snotify.atlassian.mailer.keysource.smime;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import net.brilara.snotify.atlassian.common.enums.EKeyPurpose;
import net.brilara.snotify.atlassian.common.enums.EKeySource;
import net.brilara.snotify.atlassian.common.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.key.publicly.SnotifySmimePublicKey;
import net.brilara.snotify.atlassian.common.util.SmimeUtil;
import net.brilara.snotify.atlassian.mailer.keysource.AKeyLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up the encryption certificate for one email address in a public key store. Both
 * constructor arguments are required.
 */
public class SmimeCertificateKeyStoreLoader extends AKeyLoader<SnotifySmimePublicKey> {

	private static final Logger log = LoggerFactory.getLogger(SmimeCertificateKeyStoreLoader.class);

	private final KeyStore keyStore;
	private final String email;

	public SmimeCertificateKeyStoreLoader(final KeyStore keyStore, final String email) {
		this.keyStore = keyStore;
		this.email = email;
		if (keyStore == null) {
			throw new IllegalArgumentException("Key Store must not be null.");
		}
		if (email == null) {
			throw new IllegalArgumentException("Email must not be null.");
		}
	}

	@Override
	protected SnotifySmimePublicKey loadInternalKey() throws Exception {
		log.info("Looking up S/MIME certificate for email <{}> in public key store.", getEmail());
		// A certificate valid for encryption is preferred. Exceptions from this lookup are not
		// caught here and leave the method.
		X509Certificate certificate = SmimeUtil.getValidCertForEmail(getKeyStore(), getEmail(), EKeyPurpose.ENCRYPTION);
		if (certificate != null) {
			log.info("Found valid S/MIME certificate for email <{}> in public key store.", getEmail());
			log.trace("Found certificate: {}", certificate);
			SnotifySmimePublicKey key = new SnotifySmimePublicKey(certificate, getEmail());
			key.setKeySource(getKeySource());
			return key;
		}
		// Fallback to any certificate for the email, so a key is still returned for a certificate
		// that failed the encryption check. Only failures of this call are mapped to ERROR.
		try {
			certificate = SmimeUtil.getCertForEmail(getKeyStore(), getEmail());
		} catch (KeyStoreException | CertificateException e) {
			log.warn("Could not load certificate from public key store for email <" + getEmail() +">.", e);
			return getValidityKey(EKeyValidity.ERROR);
		}
		log.info("Found no valid S/MIME certificate for email <{}> in public key store.", getEmail());
		log.trace("Found certificate: {}", certificate);
		// This key is built without the email address, unlike the valid case. No certificate at
		// all yields NOT_FOUND, still tagged KEYSTORE.
		SnotifySmimePublicKey key =
				certificate == null ? new SnotifySmimePublicKey(EKeyValidity.NOT_FOUND) : new SnotifySmimePublicKey(certificate);
		key.setKeySource(getKeySource());
		return key;
	}

	@Override
	public EKeySource getKeySource() {
		return EKeySource.KEYSTORE;
	}
	
	@Override
	protected SnotifySmimePublicKey getValidityKey(EKeyValidity validity) {
		return new SnotifySmimePublicKey(validity, getKeySource());
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	public String getEmail() {
		return email;
	}

	@Override
	public String toString() {
		return "SmimeCertificateKeyStoreLoader [keyStore=" + keyStore + ", email=" + email + "]";
	}

}
