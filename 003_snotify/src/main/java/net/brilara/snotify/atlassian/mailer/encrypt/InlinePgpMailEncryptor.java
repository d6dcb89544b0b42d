/*
 * Encrypts a message with inline PGP, part by part, rather than wrapping the whole message. An
 * anonymous BaseMessageVisitor runs over the message: each text/plain part has its text replaced
 * by encrypted output in the same charset. Each part with an attachment disposition gets an
 * encrypted application/octet-stream body, and other parts are handed to the base visitor. Only
 * when some part was changed does the message get an X-Encrypted header naming the product, host
 * and cipher, followed by saveChanges.
 */
package net.brilara.snotify.atlassian.mailer.encrypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import net.brilara.snotify.atlassian.common.security.key.publicly.SnotifyPgpPublicKey;
import net.brilara.snotify.atlassian.common.util.PgpUtil;
import net.brilara.snotify.atlassian.mailer.visitor.BaseMessageVisitor;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InlinePgpMailEncryptor extends PgpMailEncryptor {

	/** The logger. */
	private static final Logger log = LoggerFactory.getLogger(InlinePgpMailEncryptor.class);

	private static final String XENCRPYTED_MAIL_VALUE = "by {0} {1} at {2} using PGP inline encryption with {3}";

	public InlinePgpMailEncryptor(final Session session, final SnotifyPgpPublicKey publicKey) {
		super(session, publicKey);
	}

	@Override
	protected void encrypt(final MimeMessage msg) throws IOException, MessagingException {
		InlinePgpMailEncryptor.log.debug("Encrypting message with msg ID: {}", msg.getMessageID());
		if (InlinePgpMailEncryptor.log.isTraceEnabled()) {
			final ByteArrayOutputStream debugBaos = new ByteArrayOutputStream();
			msg.writeTo(debugBaos);
			InlinePgpMailEncryptor.log.trace("Original email:\n{}\n", debugBaos.toString());
		}
		final BaseMessageVisitor visitor = new BaseMessageVisitor() {

			@Override
			public void visit(final MimePart part) throws Exception {
				// The text/plain test comes first, so a text/plain attachment is encrypted as text
				// and keeps its filename unchanged.
				if (part.isMimeType("text/plain")) {
					encryptText(part);
				} else if (StringUtils.equalsIgnoreCase(part.getDisposition(), "attachment")) {
					encryptAttachment(part);
				} else {
					super.visit(part);
				}
			}

			private void encryptText(final MimePart part) throws MessagingException, IOException, PGPException {
				InlinePgpMailEncryptor.log.debug("Found text/plain to encrypt.");
				final ContentType contentType = new ContentType(part.getContentType());
				final String text = (String) part.getContent();
				String charset = contentType.getParameter("charset");
				// A part without a charset parameter is read and written as UTF-8.
				charset = charset == null ? "UTF-8" : charset;
				// Differs from the attachment call only in the fourth argument, which is true here
				// and false for attachments.
				final byte[] encrypted = PgpUtil.encrypt(text.getBytes(charset), getUsedKeys(), getSymmetricKeyAlgorithm(), true, true);
				part.setText(new String(encrypted, charset), charset);
				// setChanged records that at least one part was encrypted; the header step after
				// the visit depends on it.
				setChanged(true);
			}

			private void encryptAttachment(final MimePart part) throws MessagingException, IOException, PGPException {
				InlinePgpMailEncryptor.log.debug("Found attachment to encrypt.");
				final ContentDisposition contentDisposition = new ContentDisposition(part.getHeader("Content-Disposition", null));
				// The filename gets ".pgp" appended, so "report.pdf" becomes "report.pdf.pgp";
				// without a filename parameter the disposition is written back unchanged.
				String filename = contentDisposition.getParameter("filename");
				if (filename != null) {
					filename += ".pgp";
					contentDisposition.setParameter("filename", filename);
				}
				// The whole attachment is read into memory before encryption.
				final ByteArrayOutputStream os = new ByteArrayOutputStream();
				try (InputStream is = part.getInputStream()) {
					IOUtils.copy(is, os);
				}
				final byte[] encrypted = PgpUtil.encrypt(os.toByteArray(), getUsedKeys(), getSymmetricKeyAlgorithm(), false, true);
				final DataSource dsEncrypted = new ByteArrayDataSource(encrypted, "application/octet-stream");
				part.setDataHandler(new DataHandler(dsEncrypted));
				part.setHeader("Content-Disposition", contentDisposition.toString());
				setChanged(true);
			}
		};

		try {
			visitor.visit(msg);
		} catch (final Exception e) {
			throw new MessagingException(e.getLocalizedMessage(), e);
		}

		if (visitor.isChanged()) {
			InlinePgpMailEncryptor.log.debug("Successfully encrypted message with msg ID: {}", msg.getMessageID());
			final String xencryptedMailValue = getXencryptedMailValue(getSymmetricKeyAlgorithm());
			// The fold width starts at 13, the length of "X-Encrypted" (11) plus the 2 characters
			// of ": ", so folding accounts for where the header value begins on its line.
			msg.addHeader("X-Encrypted", MimeUtility.fold("X-Encrypted".length() + 2, xencryptedMailValue));
			msg.saveChanges();
			if (InlinePgpMailEncryptor.log.isTraceEnabled()) {
				final ByteArrayOutputStream debugBaos = new ByteArrayOutputStream();
				msg.writeTo(debugBaos);
				InlinePgpMailEncryptor.log.trace("Final email:\n{}\n", debugBaos.toString());
			}
		} else {
			// Finding nothing to encrypt is not an error: the message is left as it was, and only
			// a warning is logged.
			InlinePgpMailEncryptor.log.warn("Found no text/plain content part, nor an attachment in message with ID {}. Nothing was encrypted.", msg.getMessageID());
		}
	}

	@Override
	protected String getXencryptedMailValue(final int encryptionAlgorithm) {
		return MessageFormat.format(InlinePgpMailEncryptor.XENCRPYTED_MAIL_VALUE, getSnotifyName(), getVersion(), getHostName(), PgpUtil.getSymmetricCipherName(encryptionAlgorithm));
	}

}
