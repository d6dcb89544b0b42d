package net.brilara.snotify.atlassian.mailer.decrypt;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import net.brilara.snotify.atlassian.common.security.key.secret.ISnotifySecretKey;

/**
 * Mail decryption interface
 */
public interface IMailDecryptor<T extends ISnotifySecretKey<?>> {

	/**
	 * Decrypt MIME mail message
	 * 
	 * @param msg
	 *            Mail message
	 * @throws IOException
	 *             IO error
	 * @throws MessagingException
	 *             Error during decryption
	 */
	public void decryptMessage(final MimeMessage msg) throws IOException, MessagingException;

	/**
	 * Get private key
	 *
	 * @return Secret ky
	 */
	public T getPrivateKey();
}
