package net.brilara.snotify.confluence.mailer.security.key;

import java.io.IOException;

/**
 * A generic key for the S/Notify Confluence Plugin.
 *
 * @param T
 *            The type of the key that can be used to encrypt the data.
 */
public interface ISnotifyKey<T> {

	/**
	 * @return The validity of the key to encrypt data.
	 */
	EKeyValidity getKeyValidity();

	/**
	 * @return The encoded key as byte array.
	 * @throws IOException
	 *             In case anything went wrong.
	 */
	byte[] getEncoded() throws IOException;

	/**
	 * @return The key for encrypting data.
	 */
	T getEncryptionKey();
}
