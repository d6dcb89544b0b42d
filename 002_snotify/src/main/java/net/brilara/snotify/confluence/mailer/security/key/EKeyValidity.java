package net.brilara.snotify.confluence.mailer.security.key;

/**
 * The possible validity of a key.
 */
public enum EKeyValidity {
	/**
	 * A valid key that can be used to encrypt data.
	 */
	VALID,

	/**
	 * An invalid key that can not be used to encrypt data.
	 */
	INVALID,

	/**
	 * No key found.
	 */
	NOT_FOUND,

	/**
	 * Could not retrieve key.
	 */
	ERROR;
}
