/*
 * Finds an S/MIME encryption certificate for an email address in a KeyStore and wraps the outcome
 * in a SmimeEncryptionKey stamped with the KEYSTORE source. loadInternalKey first asks SmimeUtil
 * for a certificate valid for encryption. If none is usable, it looks up any certificate for the
 * email, so the result can tell several cases apart: a missing certificate (NOT_FOUND), one that
 * exists but is not valid, one with an unsupported critical extension (INVALID), and a failing
 * store (ERROR). The ignoreCriticalExtension flag, false unless set, decides whether the extension
 * check applies.
 */
package net.brilara.cryptography.key.loader.smime;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.util.SmimeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up the encryption certificate for an email address in a public key store. The key store
 * is required.
 */
public class SmimeCertificateKeyStoreLoader extends AKeyLoader<SmimeEncryptionKey, String> {

	private static final Logger log = LoggerFactory.getLogger(SmimeCertificateKeyStoreLoader.class);

	private final KeyStore keyStore;
	/**
	 * Starts false, so unsupported critical extensions are checked until
	 * setIgnoreCriticalExtension(true) is called; the flag is read on every lookup.
	 */
	private boolean ignoreCriticalExtension;

	public SmimeCertificateKeyStoreLoader(final KeyStore keyStore) {
		this.keyStore = keyStore;
		if (keyStore == null) {
			throw new IllegalArgumentException("Key Store must not be null.");
		}
	}

	@Override
	protected SmimeEncryptionKey loadInternalKey(final String email) throws Exception {
		log.info("Looking up S/MIME certificate for email <{}> in public key store.", email);
		// Exceptions from this first lookup are not caught here and leave through the throws
		// clause; only the fallback lookup below maps store failures to ERROR.
		X509Certificate certificate = SmimeUtil.getValidCertForEmail(getKeyStore(), email, EKeyPurpose.ENCRYPTION);
		if (certificate != null && !hasUnsupportedCriticalExtension(certificate)) {
			log.info("Found valid S/MIME certificate for email <{}> in public key store.", email);
			log.trace("Found certificate: {}", certificate);
			SmimeEncryptionKey key = new SmimeEncryptionKey(certificate, email);
			key.setKeySource(getKeySource());
			return key;
		}
		// Reached when no valid encryption certificate exists or the valid one has an unsupported
		// critical extension; this second lookup ignores validity so the result can say why.
		try {
			certificate = SmimeUtil.getCertForEmail(getKeyStore(), email);
		} catch (KeyStoreException | CertificateException e) {
			log.warn("Could not load certificate from public key store for email <" + email +">.", e);
			return getValidityKey(EKeyValidity.ERROR);
		}
		if (certificate != null && hasUnsupportedCriticalExtension(certificate)) {
			return getValidityKey(EKeyValidity.INVALID);
		}
		log.info("Found no valid S/MIME certificate for email <{}> in public key store.", email);
		log.trace("Found certificate: {}", certificate);
		// A certificate that is present but not valid is wrapped without the email, while no
		// certificate at all gives NOT_FOUND; both paths carry the KEYSTORE source.
		SmimeEncryptionKey key =
				certificate == null ? new SmimeEncryptionKey(EKeyValidity.NOT_FOUND) : new SmimeEncryptionKey(certificate);
		key.setKeySource(getKeySource());
		return key;
	}

	@Override
	public EKeySource getKeySource() {
		return EKeySource.KEYSTORE;
	}
	
	@Override
	protected SmimeEncryptionKey getValidityKey(EKeyValidity validity) {
		return new SmimeEncryptionKey(validity, getKeySource());
	}

	@Override
	public ECryptographyType getCryptography() {
		return ECryptographyType.SMIME;
	}

	/**
	 * Unless critical extensions are ignored, a certificate with a critical extension that is not
	 * supported gives an INVALID key.
	 */
	private boolean hasUnsupportedCriticalExtension(final X509Certificate certificate) {
		if (!ignoreCriticalExtension && certificate.hasUnsupportedCriticalExtension()) {
			log.info("Certificate with serial number {} has an unsupported critical extension.", SmimeUtil.getSerialNumber(certificate));
			return true;
		}
		return false;
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	public void setIgnoreCriticalExtension(final boolean ignoreCriticalExtension) {
		this.ignoreCriticalExtension = ignoreCriticalExtension;
	}

	@Override
	public String toString() {
		return "SmimeCertificateKeyStoreLoader [keyStore=" + keyStore + "]";
	}

}
