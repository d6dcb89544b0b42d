/*
 * Contract for detecting encrypted mail, decrypting it, and reporting whether the last decryption
 * raised a warning.
 */
package net.brilara.snotify.jira.mailer.decrypt;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;

public interface IComposedMailDecryptor {
	public boolean isEncrypted(MimeMessage mail);

	public void decrypt(MimeMessage mail) throws IOException, MessagingException;

	public boolean isWarning();
}
