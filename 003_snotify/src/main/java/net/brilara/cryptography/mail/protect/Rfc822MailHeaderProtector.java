/*
 * Protects headers by wrapping the entire message, headers included, as a message/rfc822 body of
 * itself, which the exposer later unwraps.
 */
package net.brilara.cryptography.mail.protect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.util.ByteArrayDataSource;

import net.brilara.cryptography.util.MessageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Rfc822MailHeaderProtector implements IMailHeaderProtector {

	private static final Logger log = LoggerFactory.getLogger(Rfc822MailHeaderProtector.class);

	@Override
	public void protectHeaders(final MimeMessage msg) throws IOException, MessagingException {
		log.info("Protecting headers of message with ID {} with RFC822 method.", MessageUtil.getMessageId(msg));
		protect(msg);
		// saveChanges rewrites the content headers from the new data handler, giving the outer
		// message the message/rfc822 type.
		msg.saveChanges();
	}

	private void protect(final MimeMessage msg) throws IOException, MessagingException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The serialized bytes include every current header, so the embedded copy keeps the
		// original headers while the outer ones stay in place.
		msg.writeTo(baos);
		final DataSource dsMessage = new ByteArrayDataSource(baos.toByteArray(), "message/rfc822");

		final MimeBodyPart wrapperPart = new MimeBodyPart();
		wrapperPart.setHeader("MIME-Version", "1.0");
		// The whole original message becomes the content of the message itself
		msg.setDataHandler(new DataHandler(dsMessage));
	}

}
