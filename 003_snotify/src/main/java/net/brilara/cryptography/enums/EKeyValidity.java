package net.brilara.cryptography.enums;

/**
 * The possible validity of a key.
 * The order matters: when several keys are found, the one with the lower order wins.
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
