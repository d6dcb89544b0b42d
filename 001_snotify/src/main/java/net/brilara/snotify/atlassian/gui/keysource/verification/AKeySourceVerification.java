/*
 * Runs a key source check and collects its results. doVerify, which the subclass supplies,
 * prepares each result in the shared builder and adds it with build, and verify returns a copy of
 * the list. verifyKey maps a key's validity to one ready-made result. An instance can be verified
 * again, because each run starts with an empty list.
 */
package net.brilara.snotify.atlassian.gui.keysource.verification;

import java.util.ArrayList;
import java.util.List;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the key source checks: subclasses report each step through the builder and
 * {@link #build()}; {@link #verify()} collects the results.
 */
public abstract class AKeySourceVerification implements IKeySourceVerification {

	private static final Logger log = LoggerFactory.getLogger(AKeySourceVerification.class);

	/**
	 * The title set through it survives every build, so one title heads all results.
	 */
	private final VerificationStatusBuilder builder;
	/**
	 * Filled by build and emptied at the start of each verify.
	 */
	private final List<VerificationStatus> statusList = new ArrayList<>();

	protected AKeySourceVerification(final ISnotifyI18n i18n) {
		this.builder = new VerificationStatusBuilder(i18n);
	}

	/**
	 * Runs the check. An exception that escapes the steps ends the list with an error result.
	 */
	@Override
	public List<VerificationStatus> verify() {
		// Without this, a second verify would also return the first run's results.
		statusList.clear();
		try {
			doVerify();
		} catch (final Exception e) {
			// Only Exception is caught; results added before the failure stay in the list, and the
			// error result comes after them.
			log.debug("Verification stopped with an exception.", e);
			getBuilder().error();
			getBuilder().subTitle("net.brilara.snotify.key-source-verification.exception.title");
			// The argument reads like "IllegalStateException: text"; a null localized message
			// prints as null.
			getBuilder().message("net.brilara.snotify.key-source-verification.exception.message",
					e.getClass().getSimpleName() + ": " + e.getLocalizedMessage());
			build();
		}
		// A copy, so a later verify does not change the list a caller already holds.
		return new ArrayList<>(statusList);
	}

	/**
	 * Runs the steps of the check.
	 *
	 * @throws Exception any failure not reported by the steps themselves
	 */
	protected abstract void doVerify() throws Exception;

	/**
	 * Adds one result from the validity of a found key.
	 *
	 * @param key the key
	 * @param type the cryptography of the key
	 */
	protected void verifyKey(final ICryptographyKey<?> key, final ECryptographyType type) {
		log.debug("Verifying {} key: {}", type, key);
		// A null validity throws NullPointerException here, and verify turns it into the exception
		// result.
		switch (key.getKeyValidity()) {
		case VALID:
			getBuilder().success();
			getBuilder().subTitle("net.brilara.snotify.key-verification.valid.title");
			getBuilder().message("net.brilara.snotify.key-verification.valid.message");
			break;
		case INVALID:
			getBuilder().error();
			getBuilder().subTitle("net.brilara.snotify.key-verification.invalid.title");
			getBuilder().message("net.brilara.snotify.key-verification.invalid.message");
			break;
		case NOT_FOUND:
			getBuilder().warning();
			getBuilder().subTitle("net.brilara.snotify.key-verification.notFound.title");
			getBuilder().message("net.brilara.snotify.key-verification.notFound.message");
			break;
		case ERROR:
		// Any value not listed above is shown as an error, just like ERROR.
		default:
			getBuilder().error();
			getBuilder().subTitle("net.brilara.snotify.key-verification.error.title");
			getBuilder().message("net.brilara.snotify.key-verification.error.message");
			break;
		}
		// Each call adds exactly one result.
		build();
	}

	/**
	 * Adds the result prepared in the builder.
	 */
	protected void build() {
		statusList.add(getBuilder().build());
	}

	protected VerificationStatusBuilder getBuilder() {
		return builder;
	}
}
