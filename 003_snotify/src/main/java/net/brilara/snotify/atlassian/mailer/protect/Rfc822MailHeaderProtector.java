package net.brilara.snotify.atlassian.mailer.protect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import net.brilara.snotify.atlassian.common.util.MessageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the whole message, headers included, as message/rfc822 content of itself, so the original
 * headers travel inside the signed body.
 */
public class Rfc822MailHeaderProtector implements IMailHeaderProtector {

	private static final Logger log = LoggerFactory.getLogger(Rfc822MailHeaderProtector.class);

	@Override
	public void protectHeaders(final MimeMessage msg) throws IOException, MessagingException {
		log.info("Protecting headers of message with ID {} with RFC822 method.", MessageUtil.getMessageId(msg));
		protect(msg);
		msg.saveChanges();
	}

	private void protect(final MimeMessage msg) throws IOException, MessagingException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Serialized before setDataHandler replaces the content; swapping the order would embed
		// the new content instead.
		msg.writeTo(baos);
		final DataSource dsMessage = new ByteArrayDataSource(baos.toByteArray(), "message/rfc822");

		final MimeBodyPart wrapperPart = new MimeBodyPart();
		wrapperPart.setHeader("MIME-Version", "1.0");
		// The whole original message becomes the content of the message itself
		msg.setDataHandler(new DataHandler(dsMessage));
	}

}
