/*
 * Contract for restoring protected headers on a message, in place.
 */
package net.brilara.cryptography.mail.expose;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

public interface IMailHeaderExposer {

	void exposeHeaders(MimeMessage msg) throws MessagingException;

}
