package net.brilara.snotify.atlassian.gui.keysource.verification.pgp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.gui.keysource.verification.AKeySourceVerification;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPrivateKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks a PGP private key store as a chain: file readable, store loads, a key ring per email,
 * password opens the key, then the key itself is verified.
 */
public class PgpPrivateKeyStoreVerification extends AKeySourceVerification {

	private static final Logger log = LoggerFactory.getLogger(PgpPrivateKeyStoreVerification.class);

	// The location of the key store file
	private final String location;
	// The email addresses to look up in the key store
	private final Set<String> emails = new LinkedHashSet<>();
	// The password of the key store
	private char[] password;

	public PgpPrivateKeyStoreVerification(final String location, final ISnotifyI18n i18n) {
		super(i18n);
		if(location == null) {
			throw new IllegalArgumentException("Location must not be null.");
		}
		this.location = location;
		this.getBuilder().title("net.brilara.snotify.pgp-private-keystore-verification.title");
	}

	@Override
	protected void doVerify() throws Exception {
		this.canReadLocation();
	}

	/**
	 * canRead returns false without throwing for a missing or unreadable file, which gives the
	 * failure entry. Only a thrown exception gives the exception entry.
	 */
	private void canReadLocation() {
		// Check if key store location can be accessed
		boolean canRead = false;
		Exception e = null;
		try {
			// Check if location is accessible
			canRead = new File(this.location).canRead();
			log.debug("Can access key store at location {}: {}", this.location, canRead);
		} catch (Exception ex) {
			// Not accessible
			log.debug("Can not access key store location: " + this.location, ex);
			e = ex;
		}

		// Check if location is accessible
		if (canRead) {
			// Success
			getBuilder().success();
			getBuilder().subTitle("net.brilara.snotify.pgp-keystore-verification.canRead.success.title");
			getBuilder().message("net.brilara.snotify.pgp-keystore-verification.canRead.success.message",
					this.location);
			build();

			// Location is accessible, so try to load key store
			this.loadKeyStore();
		} else if (e != null) {
			// Not accessible and an exception occurred
			getBuilder().error();
			getBuilder().subTitle("net.brilara.snotify.pgp-keystore-verification.canRead.exception.title");
			getBuilder().message("net.brilara.snotify.pgp-keystore-verification.canRead.exception.message",
					this.location, e.getClass().getSimpleName(), e.getLocalizedMessage());
			build();
		} else {
			// Not accessible, but no exception occurred
			getBuilder().error();
			getBuilder().subTitle("net.brilara.snotify.pgp-keystore-verification.canRead.failure.title");
			getBuilder().message("net.brilara.snotify.pgp-keystore-verification.canRead.failure.message",
					this.location);
			build();
		}
	}

	private void loadKeyStore() {
		// Try to load key store
		Exception e = null;
		PGPSecretKeyRingCollection keyStore = null;
		// try-with-resources closes the stream even when parsing fails. keyStore stays null
		// whenever an exception was caught.
		try (InputStream is = new BufferedInputStream(new FileInputStream(this.location));) {
			// Try to read key store
			keyStore = PgpUtil.loadSecretKeys(is);
			log.debug("Could load key store from location: {}", this.location);
		} catch (Exception ex) {
			// Not accessible
			log.debug("Could not load key store from location: " + this.location, ex);
			e = ex;
		}

		// Check if key store could be read
		if (e == null) {
			// Success
			getBuilder().success();
			getBuilder().subTitle("net.brilara.snotify.pgp-keystore-verification.loadKeyStore.success.title");
			getBuilder().message("net.brilara.snotify.pgp-keystore-verification.loadKeyStore.success.message");
			build();

			// Key store loaded, so check if keys for the emails can be found
			checkEmail(keyStore);
		} else {
			// Not accessible and an exception occurred
			getBuilder().error();
			getBuilder().subTitle("net.brilara.snotify.pgp-keystore-verification.loadKeyStore.exception.title");
			getBuilder().message("net.brilara.snotify.pgp-keystore-verification.loadKeyStore.exception.message",
					e.getClass().getSimpleName(), e.getLocalizedMessage());
			build();
		}
	}

	/**
	 * Check if keys for the given email addresses are found in the key store.
	 * 
	 * @param keyStore The loaded key store
	 */
	private void checkEmail(final PGPSecretKeyRingCollection keyStore) {
		// Reached with null only if loadSecretKeys returned null without throwing. In that case
		// nothing further is reported.
		if (keyStore == null) {
			return;
		}

		// Check if emails were set
		if (getEmails().isEmpty()) {
			// Info
			log.debug("No email address was given, so can't check if a key was found for it.");
			getBuilder().info();
			getBuilder().subTitle("net.brilara.snotify.pgp-keystore-verification.checkEmail.noEmail.title");
			getBuilder().message("net.brilara.snotify.pgp-keystore-verification.checkEmail.noEmail.message");
			build();
		} else {
			// Check if we can find keys for each provided email address
			for (final String email : getEmails()) {
				final PGPSecretKeyRing ring = PgpUtil.getKeysForEmail(keyStore, email);
				if (ring == null) {
					// No key found
					log.debug("No key for email <{}> was found in key store.", email);
					getBuilder().warning();
					getBuilder().subTitle("net.brilara.snotify.pgp-keystore-verification.checkEmail.failure.title");
					getBuilder().message("net.brilara.snotify.pgp-keystore-verification.checkEmail.failure.message",
							email);
					build();
				} else {
					// Key was found
					log.debug("Key for email <{}> was found in key store.", email);
					getBuilder().success();
					getBuilder().subTitle("net.brilara.snotify.pgp-keystore-verification.checkEmail.success.title");
					getBuilder().message("net.brilara.snotify.pgp-keystore-verification.checkEmail.success.message",
							email);
					build();

					// Key was found, so check password if given
					checkPassword(ring);
				}
			}
		}
	}

	/**
	 * Check if the given password matches the key in the key store.
	 * 
	 * @param ring The key ring of the user's key
	 */
	private void checkPassword(final PGPSecretKeyRing ring) {
		// Check if password was set
		if (getPassword() == null) {
			// Info
			log.debug("No password was given, so can't check if password is correct.");
			getBuilder().info();
			getBuilder().subTitle("net.brilara.snotify.pgp-keystore-verification.checkPassword.noPassword.title");
			getBuilder().message("net.brilara.snotify.pgp-keystore-verification.checkPassword.noPassword.message");
			build();
		} else {
			// Try if key can be opened with the entered password
			final PGPSecretKey key = ring.getSecretKey();
			try {
				// A wrong password makes extractPrivateKey throw, which lands in the catch below.
				// An exception from PgpSignKey or verifyKey lands there too, after the
				// success entry was built.
				final PGPPrivateKey privateKey = key.extractPrivateKey(
						new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(getPassword()));
				log.debug("Key with ID {} could be extraced with given password.",
						PgpUtil.getPrettyId(privateKey.getKeyID()));
				// Key can be opened
				getBuilder().success();
				getBuilder().subTitle("net.brilara.snotify.pgp-keystore-verification.checkPassword.success.title");
				getBuilder().message("net.brilara.snotify.pgp-keystore-verification.checkPassword.success.message",
						PgpUtil.getPrettyId(key));
				build();

				// Verify the key itself
				verifyKey(new PgpSignKey(ring, getPassword()), ECryptographyType.PGP);
			} catch (Exception e) {
				// Key could not be opened with the given password
				log.debug("Could not open key key with given password.", e);
				getBuilder().error();
				getBuilder().subTitle("net.brilara.snotify.pgp-keystore-verification.checkPassword.failure.title");
				getBuilder().message("net.brilara.snotify.pgp-keystore-verification.checkPassword.failure.message",
						PgpUtil.getPrettyId(key));
				build();
			}
		}
	}

	/**
	 * Returns the live set, and callers add the addresses to check through it.
	 */
	public Set<String> getEmails() {
		return this.emails;
	}

	public char[] getPassword() {
		return this.password;
	}

	/**
	 * Keeps the caller's array itself, so later changes to it by the caller show here.
	 */
	public void setPassword(final char[] password) {
		this.password = password;
	}

}
