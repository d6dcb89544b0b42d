/*
 * Verifies that a PGP key can be fetched for one email address through the given directory loader,
 * and reports each outcome as a status, subtitle and message closed by build(). The email comes
 * from setEmail and must be set before verification runs. A blank email stops at a warning without
 * any lookup. The validity of the returned key picks the result: NOT_FOUND gives a warning, ERROR
 * gives an error, and every other validity is passed to verifyKey for the key checks.
 */
package net.brilara.snotify.atlassian.gui.keysource.verification.pgp;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.loader.pgp.PgpGlobalDirectoryLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.gui.keysource.verification.AKeySourceVerification;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks a PGP key directory reached over LDAP by looking up the key of the email with the
 * loader the mailer uses.
 */
public class PgpGlobalDirectoryVerification extends AKeySourceVerification {

	private static final Logger log = LoggerFactory.getLogger(PgpGlobalDirectoryVerification.class);

	private final PgpGlobalDirectoryLoader loader;
	private String email;

	public PgpGlobalDirectoryVerification(final PgpGlobalDirectoryLoader loader, final ISnotifyI18n i18n) {
		super(i18n);
		if (loader == null) {
			throw new IllegalArgumentException("Loader must not be null.");
		}
		this.loader = loader;
		getBuilder().title("net.brilara.snotify.pgp-global-directory-verification.title");
	}

	@Override
	protected void doVerify() throws Exception {
		// isBlank covers null, empty and whitespace-only values, so an email of "  " never reaches
		// the loader.
		if (StringUtils.isBlank(email)) {
			getBuilder().warning();
			getBuilder().subTitle("net.brilara.snotify.pgp-global-directory-verification.emailPresent.failure.title");
			getBuilder().message("net.brilara.snotify.pgp-global-directory-verification.emailPresent.failure.message");
			build();
			return;
		}
		log.debug("Looking up key for email <{}> with: {}", email, loader);
		// The loader gets a pair whose left side is null and whose right side is the email.
		final PgpEncryptionKey key = loader.loadKey(Pair.of(null, email));
		switch (key.getKeyValidity()) {
		case NOT_FOUND:
			getBuilder().warning();
			getBuilder().subTitle("net.brilara.snotify.pgp-global-directory-verification.notFound.title");
			getBuilder().message("net.brilara.snotify.pgp-global-directory-verification.notFound.message", email);
			build();
			break;
		case ERROR:
			// The loader logs the cause; unreachable servers end here.
			getBuilder().error();
			getBuilder().subTitle("net.brilara.snotify.pgp-global-directory-verification.exception.title");
			getBuilder().message("net.brilara.snotify.pgp-global-directory-verification.exception.message", email);
			build();
			break;
		// Any validity other than the two above, including that of a usable key, falls through to
		// the shared key checks.
		default:
			verifyKey(key, ECryptographyType.PGP);
		}
	}

	public void setEmail(final String email) {
		this.email = email;
	}
}
