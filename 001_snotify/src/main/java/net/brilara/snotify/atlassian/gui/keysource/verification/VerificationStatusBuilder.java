/*
 * Collects the parts of one result between build calls and turns them into texts only in build,
 * resolving each message key through the i18n, with arguments when any were given. Callers set
 * kind, sub title and message, then call build once per result.
 */
package net.brilara.snotify.atlassian.gui.keysource.verification;

import net.brilara.snotify.atlassian.common.ISnotifyI18n;

/**
 * Builds verification results from message keys. The title is set once and kept for every result;
 * kind, sub title and message are set per result and cleared by {@link #build()}.
 */
public class VerificationStatusBuilder {

	private final ISnotifyI18n i18n;
	/**
	 * Kept across builds; a null title key gives a null title.
	 */
	private String titleKey;
	private String subTitleKey;
	private String messageKey;
	/**
	 * Null or empty means the message is resolved without arguments.
	 */
	private Object[] messageArgs;
	private EVerificationStatusType type;

	/**
	 * Creates the builder.
	 *
	 * @param i18n the internationalization resolving the keys
	 */
	public VerificationStatusBuilder(final ISnotifyI18n i18n) {
		this.i18n = i18n;
	}

	/**
	 * Sets the key of the title, kept for all results of this builder.
	 *
	 * @param key the message key
	 * @return this builder
	 */
	public VerificationStatusBuilder title(final String key) {
		// Calling it again changes the title of later results only.
		this.titleKey = key;
		return this;
	}

	/**
	 * Sets the key of the sub title of the next result.
	 *
	 * @param key the message key
	 * @return this builder
	 */
	public VerificationStatusBuilder subTitle(final String key) {
		this.subTitleKey = key;
		return this;
	}

	/**
	 * Sets the key and arguments of the message of the next result.
	 *
	 * @param key the message key
	 * @param args the message arguments
	 * @return this builder
	 */
	public VerificationStatusBuilder message(final String key, final Object... args) {
		// A call without arguments stores an empty array, which text treats like null.
		this.messageKey = key;
		this.messageArgs = args;
		return this;
	}

	/**
	 * Sets the kind of the next result.
	 *
	 * @param type the kind
	 * @return this builder
	 */
	public VerificationStatusBuilder status(final EVerificationStatusType type) {
		// A result built without any kind call gets a null type, which VerificationStatusDisplay
		// shows as info.
		this.type = type;
		return this;
	}

	/**
	 * Marks the next result as success.
	 *
	 * @return this builder
	 */
	public VerificationStatusBuilder success() {
		return status(EVerificationStatusType.SUCCESS);
	}

	/**
	 * Marks the next result as information.
	 *
	 * @return this builder
	 */
	public VerificationStatusBuilder info() {
		return status(EVerificationStatusType.INFO);
	}

	/**
	 * Marks the next result as warning.
	 *
	 * @return this builder
	 */
	public VerificationStatusBuilder warning() {
		return status(EVerificationStatusType.WARNING);
	}

	/**
	 * Marks the next result as error.
	 *
	 * @return this builder
	 */
	public VerificationStatusBuilder error() {
		return status(EVerificationStatusType.ERROR);
	}

	/**
	 * Builds the result with the resolved texts, then clears kind, sub title and message.
	 *
	 * @return the result
	 */
	public VerificationStatus build() {
		final VerificationStatus status = new VerificationStatus();
		status.type = type;
		// The title is resolved again on every build, always without arguments.
		status.title = text(titleKey, null);
		status.subTitle = text(subTitleKey, null);
		status.message = text(messageKey, messageArgs);

		// Clearing keeps one result's kind, sub title or message from leaking into the next; the
		// title key is deliberately left untouched.
		type = null;
		subTitleKey = null;
		messageKey = null;
		messageArgs = null;
		return status;
	}

	private String text(final String key, final Object[] args) {
		// For example, a result built without subTitle gets a null sub title, and
		// VerificationStatusDisplay then leaves that paragraph out.
		if (key == null) {
			return null;
		}
		// getText(key) is used when there are no arguments, so message("k") and message("k",
		// (Object[]) null) resolve the same way.
		if (args == null || args.length == 0) {
			return i18n.getText(key);
		}
		return i18n.getText(key, args);
	}
}
