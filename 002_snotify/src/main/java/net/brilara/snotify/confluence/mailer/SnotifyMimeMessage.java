/*
 * MimeMessage that keeps an existing Message-ID whenever changes are saved and generates one only
 * when the header is blank.
 */
package net.brilara.snotify.confluence.mailer;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;

public class SnotifyMimeMessage extends MimeMessage {

	public SnotifyMimeMessage(final Session session) throws MessagingException {
		super(session);
	}

	/**
	 * Copies the source, sets its content again with the source's content type, then saves;
	 * through updateMessageID the copy keeps the source's Message-ID.
	 */
	public SnotifyMimeMessage(final MimeMessage source) throws MessagingException {
		super(source);
		try {
			setContent(source.getContent(), source.getContentType());
		} catch (IOException e) {
			throw new MessagingException(e.getLocalizedMessage(), e);
		}
		saveChanges();
	}

	public SnotifyMimeMessage(final Session session, final InputStream is) throws MessagingException {
		super(session, is);
	}

	@Override
	protected void updateMessageID() throws MessagingException {
		if (StringUtils.isBlank(getMessageID())) {
			super.updateMessageID();
		}
    }


}
