/*
 * Protects headers by prepending an inline text part that repeats the subject, then also flags the
 * outer content type through the parent's protectHeaders.
 */
package net.brilara.cryptography.mail.protect;

import java.io.IOException;

import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import net.brilara.cryptography.util.MessageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegacyMailHeaderProtector extends ProtectedHeadersMailHeaderProtector {

	private static final Logger log = LoggerFactory.getLogger(LegacyMailHeaderProtector.class);

	@Override
	public void protectHeaders(final MimeMessage msg) throws IOException, MessagingException {
		log.info("Adding legacy part to message with ID {}.", MessageUtil.getMessageId(msg));
		// The first part holds "Subject: <subject>" plus a blank line, typed text/plain with
		// protected-headers="v1"; the exposer recognises a two-part multipart/mixed with such a
		// first part and drops it.
		final MimeBodyPart legacyPart = new MimeBodyPart();
		legacyPart.setDisposition(Part.INLINE);
		legacyPart.setText("Subject: " + msg.getSubject() + "\n\n", "UTF-8",
				"plain; protected-headers=\"v1\"");
		legacyPart.setHeader("Content-Transfer-Encoding", "quoted-printable");

		final MimeBodyPart contentPart = new MimeBodyPart();
		// The original body, type, disposition and transfer encoding move into the second part, so
		// the old content travels unchanged.
		contentPart.setContent(msg.getContent(), msg.getContentType());
		contentPart.setDisposition(msg.getDisposition());
		contentPart.setHeader("Content-Transfer-Encoding", msg.getHeader("Content-Transfer-Encoding", null));

		final MimeMultipart mp = new MimeMultipart();
		mp.addBodyPart(legacyPart);
		mp.addBodyPart(contentPart);
		// MimeMultipart defaults to mixed, the subtype the exposer's legacy check expects.
		msg.setContent(mp);
		msg.saveChanges();
		super.protectHeaders(msg);
	}

}
