package net.brilara.snotify.atlassian.mailer;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Copies are made by serializing the source and parsing the bytes, so a copy can be changed
 * independently.
 */
public class SnotifyMimeMessage extends MimeMessage {

	/**
	 * Copy mails as stream, because a message content can only be consumed
	 * once.
	 */
	private static final InputStream convertToStream(final MimeMessage message) throws MessagingException {
		// The whole message is held in memory; 1024 is only the starting buffer size.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		try {
			message.writeTo(baos);
		} catch (IOException e) {
			throw new MessagingException(e.getMessage(), e);
		}
		return new ByteArrayInputStream(baos.toByteArray());
	}

	public SnotifyMimeMessage(final Session session) throws MessagingException {
		super(session);
	}

	public SnotifyMimeMessage(final Session session, final MimeMessage source) throws MessagingException {
		this(session, convertToStream(source));
		// Parsing does not carry over the message number, so it is copied explicitly.
		setMessageNumber(source.getMessageNumber());
		// This will also update the message ID
		saveChanges();
	}

	public SnotifyMimeMessage(final Session session, final InputStream is) throws MessagingException {
		super(session, is);
	}

	@Override
	protected void updateMessageID() throws MessagingException {
		// Keeps the source's Message-ID through saveChanges. A new ID is only generated when none
		// is set.
		if (StringUtils.isBlank(getMessageID())) {
			// Only create new message ID, if there is none
			super.updateMessageID();
		}
	}
}
