/*
 * Checks a GnuPG key box file at a fixed path in up to four stages, each ending in one built
 * result: the file is readable, it parses, it holds a key for the email, and the key passes
 * verifyKey. A stage that fails reports an error, warning or info and returns. Later stages
 * therefore only run after a success result for every earlier one. The email is optional and is
 * set with setEmail before verification.
 */
package net.brilara.snotify.atlassian.gui.keysource.verification.pgp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.pgp.PgpKeyBoxLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.gui.keysource.verification.AKeySourceVerification;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks a GnuPG key box file in the stages of {@link PgpPublicKeyStoreVerification}: is it
 * readable, does it parse, does it hold a key for the email, and is that key valid. The key is
 * looked up with the loader the mailer uses for key boxes.
 */
public class PgpKeyBoxVerification extends AKeySourceVerification {

	private static final Logger log = LoggerFactory.getLogger(PgpKeyBoxVerification.class);

	private final String location;
	private String email;

	public PgpKeyBoxVerification(final String location, final ISnotifyI18n i18n) {
		super(i18n);
		if (location == null) {
			throw new IllegalArgumentException("Location must not be null.");
		}
		this.location = location;
		getBuilder().title("net.brilara.snotify.pgp-keybox-verification.title");
	}

	@Override
	protected void doVerify() throws Exception {
		// A missing file and a file without read permission both give false here, and nothing has
		// been opened yet.
		final boolean canRead = new File(location).canRead();
		log.debug("Can access key box at location {}: {}", location, canRead);
		if (!canRead) {
			getBuilder().error();
			getBuilder().subTitle("net.brilara.snotify.pgp-keystore-verification.canRead.failure.title");
			getBuilder().message("net.brilara.snotify.pgp-keystore-verification.canRead.failure.message", location);
			build();
			return;
		}
		getBuilder().success();
		getBuilder().subTitle("net.brilara.snotify.pgp-keystore-verification.canRead.success.title");
		getBuilder().message("net.brilara.snotify.pgp-keystore-verification.canRead.success.message", location);
		build();

		final KeyBox keyBox;
		// try-with-resources closes the stream whether parsing succeeds or throws.
		try (InputStream inputStream = new BufferedInputStream(new FileInputStream(location))) {
			keyBox = PgpUtil.loadKeyBox(inputStream);
		} catch (final Exception e) {
			log.debug("Could not load key box from location: " + location, e);
			getBuilder().error();
			getBuilder().subTitle("net.brilara.snotify.pgp-keystore-verification.loadKeyStore.exception.title");
			getBuilder().message("net.brilara.snotify.pgp-keystore-verification.loadKeyStore.exception.message",
					e.getClass().getSimpleName(), e.getLocalizedMessage());
			build();
			return;
		}
		getBuilder().success();
		getBuilder().subTitle("net.brilara.snotify.pgp-keystore-verification.loadKeyStore.success.title");
		getBuilder().message("net.brilara.snotify.pgp-keystore-verification.loadKeyStore.success.message");
		build();

		// Only null skips the lookup; an empty or whitespace email is still looked up.
		if (email == null) {
			getBuilder().info();
			getBuilder().subTitle("net.brilara.snotify.pgp-keystore-verification.checkEmail.noEmail.title");
			getBuilder().message("net.brilara.snotify.pgp-keystore-verification.checkEmail.noEmail.message");
			build();
			return;
		}
		// A new loader is built around the key box parsed above, so the lookup sees exactly what
		// the file held when it was read.
		final PgpEncryptionKey key = new PgpKeyBoxLoader(keyBox).loadKey(email);
		// Only NOT_FOUND stops here. Any other validity, ERROR included, is reported as a found
		// key and left to verifyKey to judge.
		if (key.getKeyValidity() == EKeyValidity.NOT_FOUND) {
			getBuilder().warning();
			getBuilder().subTitle("net.brilara.snotify.pgp-keystore-verification.checkEmail.failure.title");
			getBuilder().message("net.brilara.snotify.pgp-keystore-verification.checkEmail.failure.message", email);
			build();
			return;
		}
		getBuilder().success();
		getBuilder().subTitle("net.brilara.snotify.pgp-keystore-verification.checkEmail.success.title");
		getBuilder().message("net.brilara.snotify.pgp-keystore-verification.checkEmail.success.message", email);
		build();
		verifyKey(key, ECryptographyType.PGP);
	}

	public void setEmail(final String email) {
		this.email = email;
	}
}
