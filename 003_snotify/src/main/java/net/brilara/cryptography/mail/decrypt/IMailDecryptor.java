package net.brilara.cryptography.mail.decrypt;

import java.io.IOException;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.mail.IKeyProvider;

/**
 * Mail decryption interface
 */
public interface IMailDecryptor<T extends ISecretCryptographyKey<?>, U> {

	/**
	 * Decrypt MIME mail message
	 * 
	 * @param msg
	 *            Mail message
	 * @param keyProvider
	 *            Provider of the secret key for a key ID
	 * @throws IOException
	 *             IO error
	 * @throws MessagingException
	 *             Error during decryption
	 */
	public void decryptMessage(final MimeMessage msg, final IKeyProvider<U, T> keyProvider) throws IOException, MessagingException;
}
