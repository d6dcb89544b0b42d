/*
 * Checks a PGP public key file in stages: whether the path is readable, whether it parses into a
 * key ring collection, whether it holds a key for the configured address, and finally hands that
 * key to the inherited verifyKey. Each stage fills the inherited builder with a status, subtitle
 * and message key, calls build(), and calls the next stage only when its own step succeeded, so
 * the first failure ends the chain. The address is read while verification runs, so setEmail has
 * to be called before then for the lookup stage to take place.
 */
package net.brilara.snotify.atlassian.gui.keysource.verification.pgp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.gui.keysource.verification.AKeySourceVerification;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpPublicKeyStoreVerification extends AKeySourceVerification {

	private static final Logger log = LoggerFactory.getLogger(PgpPublicKeyStoreVerification.class);

	private final String location;
	/**
	 * Optional; when null the chain stops after loading with an info result instead of a key
	 * lookup.
	 */
	private String email;

	public PgpPublicKeyStoreVerification(final String location, final ISnotifyI18n i18n) {
		super(i18n);
		if (location == null) {
			throw new IllegalArgumentException("Location must not be null.");
		}
		this.location = location;
		// The title is set once here because it depends on no later setting; the stages below only
		// set subtitles and messages.
		getBuilder().title("net.brilara.snotify.pgp-public-keystore-verification.title");
	}

	@Override
	protected void doVerify() throws Exception {
		canReadLocation();
	}

	/**
	 * Three outcomes: readable goes on to loadKeyStore; a thrown exception gives the exception
	 * message with its type and text; false from canRead (for example a missing file or no read
	 * permission) gives the plain failure message.
	 */
	private void canReadLocation() {
		Exception failure = null;
		boolean canRead = false;
		try {
			canRead = new File(location).canRead();
			log.debug("Can access key store at location {}: {}", location, canRead);
		} catch (final Exception exception) {
			failure = exception;
			log.debug("Can not access key store location: " + location, failure);
		}
		if (canRead) {
			getBuilder().success();
			getBuilder().subTitle("net.brilara.snotify.pgp-keystore-verification.canRead.success.title");
			getBuilder().message("net.brilara.snotify.pgp-keystore-verification.canRead.success.message", location);
			build();
			loadKeyStore();
		} else if (failure != null) {
			getBuilder().error();
			getBuilder().subTitle("net.brilara.snotify.pgp-keystore-verification.canRead.exception.title");
			getBuilder().message("net.brilara.snotify.pgp-keystore-verification.canRead.exception.message", location,
					failure.getClass().getSimpleName(), failure.getLocalizedMessage());
			build();
		} else {
			getBuilder().error();
			getBuilder().subTitle("net.brilara.snotify.pgp-keystore-verification.canRead.failure.title");
			getBuilder().message("net.brilara.snotify.pgp-keystore-verification.canRead.failure.message", location);
			build();
		}
	}

	private void loadKeyStore() {
		Exception failure = null;
		PGPPublicKeyRingCollection keyStore = null;
		// try-with-resources closes the stream whether or not parsing succeeds; any open, read or
		// parse error lands in failure and is shown with its type and localized text.
		try (InputStream inputStream = new BufferedInputStream(new FileInputStream(location))) {
			keyStore = PgpUtil.loadPublicKeys(inputStream);
			log.debug("Could load key store from location: {}", location);
		} catch (final Exception exception) {
			failure = exception;
			log.debug("Could not load key store from location: " + location, failure);
		}
		if (failure == null) {
			getBuilder().success();
			getBuilder().subTitle("net.brilara.snotify.pgp-keystore-verification.loadKeyStore.success.title");
			getBuilder().message("net.brilara.snotify.pgp-keystore-verification.loadKeyStore.success.message");
			build();
			// keyStore can still be null here if the loader returned null; the first guard in
			// checkEmail then ends the chain without another message.
			checkEmail(keyStore);
		} else {
			getBuilder().error();
			getBuilder().subTitle("net.brilara.snotify.pgp-keystore-verification.loadKeyStore.exception.title");
			getBuilder().message("net.brilara.snotify.pgp-keystore-verification.loadKeyStore.exception.message",
					failure.getClass().getSimpleName(), failure.getLocalizedMessage());
			build();
		}
	}

	private void checkEmail(final PGPPublicKeyRingCollection keyStore) {
		if (keyStore == null) {
			return;
		}
		// Without an address there is nothing to search for, so this reports info rather than an
		// error and stops.
		if (getEmail() == null) {
			log.debug("No email address was given, so can't check if a key was found for it.");
			getBuilder().info();
			getBuilder().subTitle("net.brilara.snotify.pgp-keystore-verification.checkEmail.noEmail.title");
			getBuilder().message("net.brilara.snotify.pgp-keystore-verification.checkEmail.noEmail.message");
			build();
			return;
		}
		final PGPPublicKeyRing ring = PgpUtil.getKeysForEmail(keyStore, getEmail());
		// A null ring means no key matched the address; that is a warning, not an error, and no
		// key verification follows.
		if (ring != null) {
			log.debug("Key for email <{}> was found in key store.", email);
			getBuilder().success();
			getBuilder().subTitle("net.brilara.snotify.pgp-keystore-verification.checkEmail.success.title");
			getBuilder().message("net.brilara.snotify.pgp-keystore-verification.checkEmail.success.message", email);
			build();
			// The found ring is paired with the address and checked by the inherited verifyKey as
			// a PGP key.
			verifyKey(new PgpEncryptionKey(ring, email), ECryptographyType.PGP);
		} else {
			log.debug("No key for email <{}> was found in key store.", email);
			getBuilder().warning();
			getBuilder().subTitle("net.brilara.snotify.pgp-keystore-verification.checkEmail.failure.title");
			getBuilder().message("net.brilara.snotify.pgp-keystore-verification.checkEmail.failure.message", email);
			build();
		}
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

}
