/*
 * Checks one user's uploaded S/MIME or PGP key, and every run ends with exactly one result. An
 * email without a user gives a warning, and so does a key the loader reports as NOT_FOUND. Any
 * other key goes through verifyKey. useEmail chooses the user and is meant to be called before
 * verify.
 */
package net.brilara.snotify.atlassian.gui.keysource.verification;

import java.util.function.Function;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.security.access.pgp.PgpUserKeyLoader;
import net.brilara.snotify.atlassian.common.security.access.smime.SmimeUserKeyLoader;
import net.brilara.snotify.atlassian.common.user.IUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the key a user uploaded, as the mailer reads it from the user's properties: is there a
 * user with the email, has the user uploaded a key, and is that key valid.
 */
public class UserKeySourceVerification extends AKeySourceVerification {

	private static final Logger log = LoggerFactory.getLogger(UserKeySourceVerification.class);

	/**
	 * Fixed per instance; SMIME selects the S/MIME loader and texts, and any other type selects
	 * the PGP ones.
	 */
	private final ECryptographyType type;
	/**
	 * Not checked here; handed as it is to the key loaders.
	 */
	private final ISnotifyUserProperties userProps;
	private String email;
	/**
	 * Stays null until useEmail finds a user, in which case verify reports an unknown user with
	 * the email as message argument.
	 */
	private IUser<?> user;

	public UserKeySourceVerification(final ECryptographyType type, final ISnotifyUserProperties userProps,
			final ISnotifyI18n i18n) {
		super(i18n);
		if (type == null) {
			throw new IllegalArgumentException("Type must not be null.");
		}
		this.type = type;
		this.userProps = userProps;
		if (type == ECryptographyType.SMIME) {
			getBuilder().title("net.brilara.snotify.user-key-verification.smime.title");
		} else {
			getBuilder().title("net.brilara.snotify.user-key-verification.pgp.title");
		}
	}

	/**
	 * Sets the email to check and looks up its user.
	 *
	 * @param email the email
	 * @param lookup finds the user of an email, or null
	 */
	public void useEmail(final String email, final Function<String, ? extends IUser<?>> lookup) {
		this.email = email;
		// A null email skips the lookup and leaves the user null; the lookup itself may also
		// return null.
		this.user = email == null ? null : lookup.apply(email);
	}

	@Override
	protected void doVerify() throws Exception {
		log.debug("Verifying {} key upload for user {} with email <{}>.", type, user, email);
		if (user == null) {
			getBuilder().warning();
			getBuilder().subTitle("net.brilara.snotify.user-key-verification.unknownUser.title");
			getBuilder().message("net.brilara.snotify.user-key-verification.unknownUser.message", email);
			build();
			return;
		}
		final ICryptographyKey<?> key;
		if (type == ECryptographyType.SMIME) {
			// A new loader is created for every verify run.
			key = new SmimeUserKeyLoader(userProps).loadKey(user);
		} else {
			key = new PgpUserKeyLoader(userProps).loadKey(user);
		}
		// NOT_FOUND gets user-specific texts naming the email here instead of verifyKey's generic
		// warning; every other validity, INVALID and ERROR included, goes to verifyKey.
		if (key.getKeyValidity() == EKeyValidity.NOT_FOUND) {
			// Like a key store without a key for the email, this only warns.
			getBuilder().warning();
			getBuilder().subTitle("net.brilara.snotify.user-key-verification.noKey.title");
			getBuilder().message("net.brilara.snotify.user-key-verification.noKey.message", email);
			build();
		} else {
			verifyKey(key, type);
		}
	}
}
