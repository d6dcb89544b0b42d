/*
 * Checks a file of CMS signed data as a source of S/MIME certificates: whether the path is
 * readable, whether it parses and its certificates can be turned into a "BKS" KeyStore, whether
 * there is a certificate for each configured address, and then each found certificate goes to
 * verifyKey as an encryption key. Each stage reports through the inherited builder and calls
 * build(), moving on only on success. No passwords or private keys are involved, since only
 * certificates are taken from the file.
 */
package net.brilara.snotify.atlassian.gui.keysource.verification.smime;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.Set;

import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.gui.keysource.verification.AKeySourceVerification;
import net.brilara.snotify.atlassian.gui.keysource.verification.EVerificationStatusType;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSSignedData;
import net.brilara.thirdparty.org.bouncycastle.util.Store;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmimeP7bVerification extends AKeySourceVerification {

	private static final Logger log = LoggerFactory.getLogger(SmimeP7bVerification.class);

	private final String location;
	/**
	 * Insertion-ordered and free of duplicates; callers add addresses through getEmails, which
	 * returns this same set, before verification runs.
	 */
	private final Set<String> emails = new LinkedHashSet<>();

	public SmimeP7bVerification(final String location, final ISnotifyI18n i18n) {
		super(i18n);
		if (location == null) {
			throw new IllegalArgumentException("Location must not be null.");
		}
		this.location = location;
		// The title is set once here because it depends on no later setting; the stages below only
		// set subtitles and messages.
		getBuilder().title("net.brilara.snotify.smime-p7b-verification.title");
	}

	@Override
	protected void doVerify() throws Exception {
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
			getBuilder().subTitle("net.brilara.snotify.smime-p7b-verification.canRead.success.title");
			getBuilder().message("net.brilara.snotify.smime-p7b-verification.canRead.success.message", location);
			build();
			loadKeyStore();
		} else if (failure != null) {
			getBuilder().status(EVerificationStatusType.ERROR);
			getBuilder().subTitle("net.brilara.snotify.smime-p7b-verification.canRead.exception.title");
			getBuilder().message("net.brilara.snotify.smime-p7b-verification.canRead.exception.message", location,
					failure.getClass().getSimpleName(), failure.getLocalizedMessage());
			build();
		} else {
			getBuilder().status(EVerificationStatusType.ERROR);
			getBuilder().subTitle("net.brilara.snotify.smime-p7b-verification.canRead.failure.title");
			getBuilder().message("net.brilara.snotify.smime-p7b-verification.canRead.failure.message", location);
			build();
		}
	}

	/**
	 * Parsing, certificate extraction and conversion share one try, so a failure in any of them
	 * gives the same loadKeyStore error with the exception's type and text.
	 */
	private void loadKeyStore() {
		Exception failure = null;
		KeyStore keyStore = null;
		try {
			final CMSSignedData signature;
			try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(location))) {
				signature = new CMSSignedData(inputStream);
			}
			final Store<X509CertificateHolder> certStore = signature.getCertificates();
			log.debug("Loaded key store from location: {}", location);
			// Converting the certificates into a KeyStore lets the same SmimeUtil.getCertForEmail
			// lookup used for key store files serve here as well.
			keyStore = SmimeUtil.convertToKeyStore(certStore, "BKS", null);
		} catch (final Exception exception) {
			failure = exception;
			log.debug("Could not load key store from location: " + location, failure);
		}
		if (failure == null) {
			getBuilder().status(EVerificationStatusType.SUCCESS);
			getBuilder().subTitle("net.brilara.snotify.smime-p7b-verification.loadKeyStore.success.title");
			getBuilder().message("net.brilara.snotify.smime-p7b-verification.loadKeyStore.success.message");
			build();
			checkEmails(keyStore);
		} else {
			getBuilder().status(EVerificationStatusType.ERROR);
			getBuilder().subTitle("net.brilara.snotify.smime-p7b-verification.loadKeyStore.exception.title");
			getBuilder().message("net.brilara.snotify.smime-p7b-verification.loadKeyStore.exception.message",
					failure.getClass().getSimpleName(), failure.getLocalizedMessage());
			build();
		}
	}

	/**
	 * An empty set gives a single info result. Otherwise a found certificate gives success plus
	 * verification, a missing one gives a warning and the loop continues, but a lookup exception
	 * reports an error and returns, so later addresses go unchecked.
	 */
	private void checkEmails(final KeyStore keyStore) {
		if (keyStore == null) {
			return;
		}
		if (getEmails().isEmpty()) {
			log.debug("No email address was given, so can't check if a certificate was found for it.");
			getBuilder().status(EVerificationStatusType.INFO);
			getBuilder().subTitle("net.brilara.snotify.smime-p7b-verification.checkEmail.noEmail.title");
			getBuilder().message("net.brilara.snotify.smime-p7b-verification.checkEmail.noEmail.message");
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
				getBuilder().subTitle("net.brilara.snotify.smime-p7b-verification.checkEmail.exception.title");
				getBuilder().message("net.brilara.snotify.smime-p7b-verification.checkEmail.exception.message",
						email, e.getClass().getSimpleName(), e.getLocalizedMessage());
				build();
				return;
			}
			if (cert != null) {
				log.debug("Certificate for email <{}> was found in key store.", email);
				getBuilder().status(EVerificationStatusType.SUCCESS);
				getBuilder().subTitle("net.brilara.snotify.smime-p7b-verification.checkEmail.success.title");
				getBuilder().message("net.brilara.snotify.smime-p7b-verification.checkEmail.success.message",
						email);
				build();
				// Always an encryption key, since the file yields only certificates and no private
				// keys.
				verifyKey(new SmimeEncryptionKey(cert, email), ECryptographyType.SMIME);
			} else {
				log.debug("No certificate for email <{}> was found in key store.", email);
				getBuilder().status(EVerificationStatusType.WARNING);
				getBuilder().subTitle("net.brilara.snotify.smime-p7b-verification.checkEmail.failure.title");
				getBuilder().message("net.brilara.snotify.smime-p7b-verification.checkEmail.failure.message",
						email);
				build();
			}
		}
	}

	/**
	 * Returns the live set rather than a copy; adding to it is how addresses are supplied.
	 */
	public Set<String> getEmails() {
		return emails;
	}

}
