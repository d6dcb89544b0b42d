package net.brilara.snotify.atlassian.mailer.expose;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * Restores protected headers onto the given message, changing it in place.
 */
public interface IMailHeaderExposer {

	void exposeHeaders(MimeMessage msg) throws MessagingException;

}
