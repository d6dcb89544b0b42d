/*
 * Checks an S/MIME key store file in stages: path readability, loading it as a KeyStore of the
 * given type with the library's provider, finding a certificate for each configured address, and
 * then either verifying that certificate as an encryption key or, with the private key check on,
 * finding its private key and verifying it as a signing key. Each stage reports through the
 * inherited builder with a status, subtitle and message key followed by build(), and moves on only
 * when it succeeded. Addresses, passwords and the private key flag come in through the accessors
 * and are read while verification runs, so they must be set before it starts.
 */
package net.brilara.snotify.atlassian.gui.keysource.verification.smime;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.Set;

import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.gui.keysource.verification.AKeySourceVerification;
import net.brilara.snotify.atlassian.gui.keysource.verification.EVerificationStatusType;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeSignKey;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.cryptography.util.SmimeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmimeKeyStoreVerification extends AKeySourceVerification {

	private static final Logger log = LoggerFactory.getLogger(SmimeKeyStoreVerification.class);
	/**
	 * A load failure whose message contains this text gets the cryptographySupport message instead
	 * of the generic load error.
	 */
	private static final String CRYPTOGRAPHY_SUPPORT_ERROR = "JCE cannot authenticate the provider BRILARA-BC";

	private final String location;
	private final String keyStoreType;
	/**
	 * Insertion-ordered, so addresses are checked in the order they were added, and an address
	 * added twice is checked once. Callers fill it through getEmails, which returns this same set.
	 */
	private final Set<String> emails = new LinkedHashSet<>();
	private char[] keyStorePassword;
	/**
	 * Used only by the private key check; when null that check reports info instead of looking up
	 * a key.
	 */
	private char[] keyPassword;
	/**
	 * Decides both the title and how the chain ends: signing key from the private key when true,
	 * encryption key from the certificate when false.
	 */
	private boolean enablePrivateKeyCheck;

	public SmimeKeyStoreVerification(final String location, final String keyStoreType, final ISnotifyI18n i18n) {
		super(i18n);
		if (location == null) {
			throw new IllegalArgumentException("Location must not be null.");
		}
		if (keyStoreType == null) {
			throw new IllegalArgumentException("Key Store Type must not be null.");
		}
		this.location = location;
		this.keyStoreType = keyStoreType;
	}

	@Override
	protected void doVerify() throws Exception {
		// The title is chosen here rather than in the constructor because the flag is set by a
		// setter after construction; deciding at verification time uses its current value.
		if (isEnablePrivateKeyCheck()) {
			getBuilder().title("net.brilara.snotify.smime-private-keystore-verification.title");
		} else {
			getBuilder().title("net.brilara.snotify.smime-public-keystore-verification.title");
		}
		canReadLocation();
	}

	/**
	 * Only a readable path continues to loadKeyStore; a SecurityException from canRead gives the
	 * exception message with its type and text, and a plain false (missing or unreadable file)
	 * gives the failure message.
	 */
	private void canReadLocation() {
		SecurityException failure = null;
		boolean canRead = false;
		try {
			canRead = new File(location).canRead();
			log.debug("Can access key store at location {}: {}", location, canRead);
		} catch (final SecurityException exception) {
			failure = exception;
			log.debug("Can not access key store location: " + location, failure);
		}
		if (canRead) {
			getBuilder().status(EVerificationStatusType.SUCCESS);
			getBuilder().subTitle("net.brilara.snotify.smime-keystore-verification.canRead.success.title");
			getBuilder().message("net.brilara.snotify.smime-keystore-verification.canRead.success.message", location);
			build();
			loadKeyStore();
		} else if (failure != null) {
			getBuilder().status(EVerificationStatusType.ERROR);
			getBuilder().subTitle("net.brilara.snotify.smime-keystore-verification.canRead.exception.title");
			getBuilder().message("net.brilara.snotify.smime-keystore-verification.canRead.exception.message", location,
					failure.getClass().getSimpleName(), failure.getLocalizedMessage());
			build();
		} else {
			getBuilder().status(EVerificationStatusType.ERROR);
			getBuilder().subTitle("net.brilara.snotify.smime-keystore-verification.canRead.failure.title");
			getBuilder().message("net.brilara.snotify.smime-keystore-verification.canRead.failure.message", location);
			build();
		}
	}

	private void loadKeyStore() {
		final Provider provider = SecurityUtil.getProvider();
		boolean outdatedJava = false;
		Exception failure = null;
		KeyStore keyStore = null;
		try {
			// The type must be one the library's provider supports; an unknown type throws here
			// and is reported like any other load failure.
			keyStore = KeyStore.getInstance(keyStoreType, provider);
			// The inner try-with-resources closes the file as soon as load returns, while the
			// outer catch also covers errors from getInstance.
			try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(location))) {
				keyStore.load(inputStream, getKeyStorePassword());
				log.debug("Could load key store from location: {}", location);
			}
		} catch (final Exception exception) {
			failure = exception;
			log.debug("Could not load key store from location: " + location, failure);
			// getMessage is checked for null first because an exception may carry no message; only
			// when the text contains CRYPTOGRAPHY_SUPPORT_ERROR is the cryptographySupport branch
			// below taken.
			outdatedJava = failure.getMessage() != null && failure.getMessage().contains(CRYPTOGRAPHY_SUPPORT_ERROR);
		}
		if (failure == null) {
			getBuilder().status(EVerificationStatusType.SUCCESS);
			getBuilder().subTitle("net.brilara.snotify.smime-keystore-verification.loadKeyStore.success.title");
			getBuilder().message("net.brilara.snotify.smime-keystore-verification.loadKeyStore.success.message");
			build();
			checkEmails(keyStore);
		} else if (outdatedJava) {
			getBuilder().status(EVerificationStatusType.ERROR);
			getBuilder().subTitle(
					"net.brilara.snotify.smime-keystore-verification.loadKeyStore.cryptographySupport.title");
			getBuilder().message(
					"net.brilara.snotify.smime-keystore-verification.loadKeyStore.cryptographySupport.message",
					failure.getClass().getSimpleName(), failure.getLocalizedMessage());
			build();
		} else {
			getBuilder().status(EVerificationStatusType.ERROR);
			getBuilder().subTitle("net.brilara.snotify.smime-keystore-verification.loadKeyStore.exception.title");
			getBuilder().message("net.brilara.snotify.smime-keystore-verification.loadKeyStore.exception.message",
					failure.getClass().getSimpleName(), failure.getLocalizedMessage());
			build();
		}
	}

	/**
	 * An empty set gives a single info result. Otherwise each address gets its own results: a
	 * found certificate gives success and the next stage, a missing one gives a warning and the
	 * loop goes on, but a lookup exception reports an error and returns, skipping all later
	 * addresses. With {a, b, c} where a is found and b throws, a is verified, b gets an error and
	 * c is never checked.
	 */
	private void checkEmails(final KeyStore keyStore) {
		if (keyStore == null) {
			return;
		}
		if (getEmails().isEmpty()) {
			log.debug("No email address was given, so can't check if a certificate was found for it.");
			getBuilder().status(EVerificationStatusType.INFO);
			getBuilder().subTitle("net.brilara.snotify.smime-keystore-verification.checkEmail.noEmail.title");
			getBuilder().message("net.brilara.snotify.smime-keystore-verification.checkEmail.noEmail.message");
			build();
			return;
		}
		for (final String email : getEmails()) {
			final X509Certificate cert;
			try {
				cert = SmimeUtil.getCertForEmail(keyStore, email);
			} catch (final Exception e) {
				log.debug("Could not look up email <" + email + "> in keystore \"" + keyStore + "\".", e);
				getBuilder().status(EVerificationStatusType.ERROR);
				getBuilder()
						.subTitle("net.brilara.snotify.smime-keystore-verification.checkEmail.exception.title");
				getBuilder().message(
						"net.brilara.snotify.smime-keystore-verification.checkEmail.exception.message",
						email, e.getClass().getSimpleName(), e.getLocalizedMessage());
				build();
				return;
			}
			if (cert != null) {
				log.debug("Certificate for email <{}> was found in key store.", email);
				getBuilder().status(EVerificationStatusType.SUCCESS);
				getBuilder().subTitle("net.brilara.snotify.smime-keystore-verification.checkEmail.success.title");
				getBuilder().message("net.brilara.snotify.smime-keystore-verification.checkEmail.success.message",
						email);
				build();
				// With the flag on, the certificate only serves to find the private key, and no
				// encryption key check runs for it.
				if (isEnablePrivateKeyCheck()) {
					checkPrivateKey(keyStore, cert);
				} else {
					verifyKey(new SmimeEncryptionKey(cert, email), ECryptographyType.SMIME);
				}
			} else {
				log.debug("No certificate for email <{}> was found in key store.", email);
				getBuilder().status(EVerificationStatusType.WARNING);
				getBuilder().subTitle("net.brilara.snotify.smime-keystore-verification.checkEmail.failure.title");
				getBuilder().message("net.brilara.snotify.smime-keystore-verification.checkEmail.failure.message",
						email);
				build();
			}
		}
	}

	/**
	 * Works in three steps, each with its own error report: a missing key password ends in info,
	 * then the certificate is mapped to its alias, then the alias and password give the key.
	 */
	private void checkPrivateKey(final KeyStore keyStore, final X509Certificate cert) {
		if (keyStore == null) {
			return;
		}
		if (getKeyPassword() == null) {
			log.debug("No key password was given, so can't check if it matches a private key.");
			getBuilder().status(EVerificationStatusType.INFO);
			getBuilder().subTitle("net.brilara.snotify.smime-keystore-verification.checkPrivateKey.noPassword.title");
			getBuilder().message("net.brilara.snotify.smime-keystore-verification.checkPrivateKey.noPassword.message");
			build();
			return;
		}
		final String alias;
		try {
			alias = keyStore.getCertificateAlias(cert);
			// getCertificateAlias returns null when no entry matches; throwing here routes that
			// case through the same alias error report as a real lookup failure, with the
			// certificate's serial number in the text.
			if (alias == null) {
				throw new KeyStoreException("No alias found for certificate with serial number: "
						+ SmimeUtil.getSerialNumber(cert));
			}
		} catch (final Exception e) {
			log.debug("Could not look up alias for cert with serial number \"" + SmimeUtil.getSerialNumber(cert)
					+ "\" in key store \"" + keyStore + "\".", e);
			getBuilder().status(EVerificationStatusType.ERROR);
			getBuilder()
					.subTitle("net.brilara.snotify.smime-keystore-verification.checkPrivateKey.aliasException.title");
			getBuilder().message(
					"net.brilara.snotify.smime-keystore-verification.checkPrivateKey.aliasException.message",
					SmimeUtil.getSerialNumber(cert), e.getClass().getSimpleName(), e.getLocalizedMessage());
			build();
			return;
		}
		final Key key;
		try {
			key = keyStore.getKey(alias, getKeyPassword());
		} catch (final UnrecoverableKeyException e) {
			log.debug("Password did not match private key for alias \"" + alias + "\" in key store \"" + keyStore
					+ "\".", e);
			getBuilder().status(EVerificationStatusType.ERROR);
			getBuilder().subTitle(
					"net.brilara.snotify.smime-keystore-verification.checkPrivateKey.passwordException.title");
			getBuilder().message(
					"net.brilara.snotify.smime-keystore-verification.checkPrivateKey.passwordException.message",
					alias);
			build();
			return;
		} catch (final Exception e) {
			log.debug("Could not look up private key for alias \"" + alias + "\" in key store \"" + keyStore + "\".",
					e);
			getBuilder().status(EVerificationStatusType.ERROR);
			getBuilder().subTitle("net.brilara.snotify.smime-keystore-verification.checkPrivateKey.exception.title");
			getBuilder().message(
					"net.brilara.snotify.smime-keystore-verification.checkPrivateKey.exception.message",
					alias, e.getClass().getSimpleName(), e.getLocalizedMessage());
			build();
			return;
		}
		// KeyStore.getKey returns null when the alias does not name a key entry, for example a
		// certificate-only entry; that case is a warning.
		if (key != null) {
			log.debug("Found private key for alias \"{}\" in key store.", alias);
			getBuilder().status(EVerificationStatusType.SUCCESS);
			getBuilder().subTitle("net.brilara.snotify.smime-keystore-verification.checkPrivateKey.success.title");
			getBuilder().message("net.brilara.snotify.smime-keystore-verification.checkPrivateKey.success.message",
					alias);
			build();
			// The private key is paired with its certificate as a signing key and checked by
			// verifyKey as S/MIME.
			verifyKey(new SmimeSignKey((PrivateKey) key, cert), ECryptographyType.SMIME);
		} else {
			log.debug("No private key for alias \"{}\" was found in key store.", alias);
			getBuilder().status(EVerificationStatusType.WARNING);
			getBuilder().subTitle("net.brilara.snotify.smime-keystore-verification.checkPrivateKey.failure.title");
			getBuilder().message("net.brilara.snotify.smime-keystore-verification.checkPrivateKey.failure.message",
					alias);
			build();
		}
	}

	/**
	 * Returns the live set rather than a copy; adding to it is the only way addresses are
	 * supplied.
	 */
	public Set<String> getEmails() {
		return emails;
	}

	public char[] getKeyStorePassword() {
		return keyStorePassword;
	}

	/**
	 * Stores the caller's array without copying, so later changes to that array are seen when the
	 * key store is loaded.
	 */
	public void setKeyStorePassword(final char[] keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public char[] getKeyPassword() {
		return keyPassword;
	}

	/**
	 * Likewise stored by reference and read only in checkPrivateKey.
	 */
	public void setKeyPassword(final char[] keyPassword) {
		this.keyPassword = keyPassword;
	}

	public boolean isEnablePrivateKeyCheck() {
		return enablePrivateKeyCheck;
	}

	public void setEnablePrivateKeyCheck(final boolean enablePrivateKeyCheck) {
		this.enablePrivateKeyCheck = enablePrivateKeyCheck;
	}

}
