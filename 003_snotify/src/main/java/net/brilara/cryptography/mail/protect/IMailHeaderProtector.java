package net.brilara.cryptography.mail.protect;

import java.io.IOException;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

/**
 * Used to protect headers of a Message instance by using a specific protection method.
 */
public interface IMailHeaderProtector {

	/**
	 * Protects the headers of the given {@link MimeMessage} instance so that they can be exposed after signing.
	 * This method can change the appearance and content of the given {@link MimeMessage} instance.
	 *
	 * @param msg The message instance whose headers should be protected.
	 */
	void protectHeaders(MimeMessage msg) throws IOException, MessagingException;

}
