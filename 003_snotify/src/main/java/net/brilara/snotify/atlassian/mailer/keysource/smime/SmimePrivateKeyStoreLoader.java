/*
 * Looks up an S/MIME private key and its certificate for one email address in a Java key store.
 * loadInternalKey walks the store's aliases and takes the first certificate that matches the email
 * and, unless the purpose is UNKNOWN, the requested key purpose. It then unlocks that alias's key
 * with the stored password. The result is ERROR when the lookup throws and NOT_FOUND when nothing
 * matches, and every result is tagged with the KEYSTORE source.
 */
package net.brilara.snotify.atlassian.mailer.keysource.smime;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import net.brilara.snotify.atlassian.common.enums.EKeyPurpose;
import net.brilara.snotify.atlassian.common.enums.EKeySource;
import net.brilara.snotify.atlassian.common.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.key.secret.SnotifySmimeSecretKey;
import net.brilara.snotify.atlassian.common.util.CertUtil;
import net.brilara.snotify.atlassian.mailer.keysource.AKeyLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmimePrivateKeyStoreLoader extends AKeyLoader<SnotifySmimeSecretKey> {

	private static final Logger log = LoggerFactory.getLogger(SmimePrivateKeyStoreLoader.class);

	private final KeyStore keyStore;

	private final String email;

	private final char[] password;

	/**
	 * This field is never null after construction, because setKeyPurpose maps null to UNKNOWN, and
	 * UNKNOWN matches any certificate.
	 */
	private EKeyPurpose keyPurpose;

	public SmimePrivateKeyStoreLoader
		(final KeyStore keyStore,
		final char[] password,
		final String email) {
		this(keyStore, password, email, EKeyPurpose.UNKNOWN);
	}

	public SmimePrivateKeyStoreLoader
		(final KeyStore keyStore,
		final char[] password,
		final String email,
		final EKeyPurpose keyPurpose) {
		this.keyStore = keyStore;
		this.email = email;
		this.password = password;
		// The fields are assigned before these checks, but a null store or email still aborts
		// construction with IllegalArgumentException. The password is not checked.
		if (keyStore == null) {
			throw new IllegalArgumentException("Key Store must not be null.");
		}
		if (email == null) {
			throw new IllegalArgumentException("Email must not be null.");
		}
		setKeyPurpose(keyPurpose);
	}

	@Override
	protected SnotifySmimeSecretKey loadInternalKey() throws Exception {
		log.debug("Looking up private key for email: {}", getEmail());
		try {
			String alias;
			X509Certificate cert;
			// Aliases are visited in the store's enumeration order and the first match returns, so
			// with two matching certificates the earlier alias wins.
			for (Enumeration<String> aliases = getKeyStore().aliases(); aliases.hasMoreElements();) {
				alias = aliases.nextElement();
				// A certificate that is not X509 makes this cast throw, and the catch below turns
				// that into an ERROR result.
				cert = (X509Certificate) getKeyStore().getCertificate(alias);
				if (CertUtil.isCertForEmail(cert, getEmail())) {
					if (isPurposeSupported(cert, getKeyPurpose())) {
						// The same password is used for every alias. A wrong password throws here
						// and yields ERROR rather than NOT_FOUND.
						final PrivateKey privateKey = (PrivateKey) getKeyStore().getKey(alias, password);
						final SnotifySmimeSecretKey snotifyKey = new SnotifySmimeSecretKey(
							privateKey,
							cert,
							getKeyPurpose());
						snotifyKey.setKeySource(EKeySource.KEYSTORE);
						log.info("Found valid S/MIME key for email {} in key store.", getEmail());
						log.debug("Found private key: {}", snotifyKey);
						return snotifyKey;
					}
				}
			}
			log.info("Found no valid certificate or private key for email {} in key store.", getEmail());
		} catch (final Exception e) {
			log.error("Could not load secret key. Error message: " + e.getMessage(), e);
			return getValidityKey(EKeyValidity.ERROR);
		}
		return getValidityKey(EKeyValidity.NOT_FOUND);
	}

	@Override
	public EKeySource getKeySource() {
		return EKeySource.KEYSTORE;
	}

	/**
	 * @see net.brilara.snotify.atlassian.mailer.keysource.AKeyLoader#getValidityKey(net.brilara.snotify.atlassian.common.enums.EKeyValidity)
	 */
	@Override
	protected SnotifySmimeSecretKey getValidityKey(final EKeyValidity validity) {
		return new SnotifySmimeSecretKey(validity, getKeySource(), getKeyPurpose());
	}

	/**
	 * @return the keyStore
	 */
	public KeyStore getKeyStore() {
		return keyStore;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The password and key purpose are left out of this text.
		return "SmimeKeyStoreLoader [keyStore=" + keyStore + ", email=" + email + "]";
	}

	public EKeyPurpose getKeyPurpose() {
		return keyPurpose;
	}

	public void setKeyPurpose(final EKeyPurpose keyPurpose) {
		this.keyPurpose = (keyPurpose == null) ? EKeyPurpose.UNKNOWN : keyPurpose;
	}

	private boolean isPurposeSupported(final X509Certificate cert, final EKeyPurpose purpose) {
		// UNKNOWN acts as a wildcard, so a loader built with the three-argument constructor
		// accepts the first certificate for the email whatever its usage.
		if (purpose == EKeyPurpose.UNKNOWN) {
			return true;
		} else {
			return CertUtil.isCertForPurpose(cert, purpose);
		}
	}

}
