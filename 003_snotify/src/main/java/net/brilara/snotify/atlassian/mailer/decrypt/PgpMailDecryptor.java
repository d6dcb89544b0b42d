package net.brilara.snotify.atlassian.mailer.decrypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.util.ByteArrayDataSource;

import net.brilara.snotify.atlassian.common.Constants;
import net.brilara.snotify.atlassian.common.security.key.secret.SnotifyPgpDecryptionKey;
import net.brilara.snotify.atlassian.common.util.MessageUtil;
import net.brilara.snotify.atlassian.common.util.PgpUtil;
import net.brilara.snotify.atlassian.mailer.visitor.BaseMessageVisitor;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PGP mail decryptor
 */
public class PgpMailDecryptor extends AMailDecryptor<SnotifyPgpDecryptionKey> {

	/**
	 * PGP/MIME layout: a multipart/encrypted container whose protocol parameter is
	 * application/pgp-encrypted. Its first part holds the version and its second part holds the
	 * ciphertext.
	 */
	private static final String CONTENT_TYPE_ENCRYPTED = "multipart/encrypted";
	private static final String CONTENT_TYPE_ENCRYPTED_PROTOCOL_PARAM = "protocol";
	private static final String CONTENT_TYPE_ENCRYPTED_PROTOCOL_VALUE = "application/pgp-encrypted";
	private static final String CONTENT_TYPE_PGP_ENCRYPTED_PART1 = "application/pgp-encrypted";
	private static final String CONTENT_TYPE_PGP_ENCRYPTED_PART2 = "application/octet-stream";

	private static final Logger log = LoggerFactory.getLogger(PgpMailDecryptor.class);

	/**
	 * Method which checks if given message is PGP encrypted
	 *
	 * @param message
	 *            Receved mail message
	 * @return true, if message is PGP encrypted
	 */
	public static final boolean isMessageEncrypted(final Message message) {
		if (!(message instanceof MimeMessage)) {
			log.debug("Message is not a MIME message, so can't be PGP encrypted. Encountered message class: {}",
				message.getClass());
			return false;
		}

		// Once a match sets the flag, the visitor returns immediately and does not descend into
		// the remaining parts.
		final boolean[] encrypted = new boolean[1]; // Hack for effective final values
		final BaseMessageVisitor visitor = new BaseMessageVisitor() {

			@Override
			public void visit(final MimePart part) throws Exception {
				if (encrypted[0]) {
					return;
				}

				if (isPgpEncrypted(part)) {
					encrypted[0] = true;
				} else {
					super.visit(part);
				}
			}
		};
		// Exceptions during traversal are logged, not thrown. The result is whatever was found
		// before the failure, so an early error yields false.
		try {
			visitor.visit((MimeMessage) message);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return encrypted[0];
	}

	private static final boolean isPgpEncrypted(final MimePart part) throws MessagingException {
		// The protocol parameter is compared case-insensitively. A missing parameter gives null,
		// and equalsIgnoreCase returns false for it.
		final ContentType contentType = new ContentType(part.getContentType());
		if (contentType.match(CONTENT_TYPE_ENCRYPTED)) {
			// We are only interested in multipart/encrypted containers in this
			// method. See the sanity check method to see what multipart/encrypted should
			// contain.
			return CONTENT_TYPE_ENCRYPTED_PROTOCOL_VALUE
				.equalsIgnoreCase(contentType.getParameter(CONTENT_TYPE_ENCRYPTED_PROTOCOL_PARAM));
		}
		return false;
	}

	/**
	 * Method which checks if given message is PGP inline encrypted
	 *
	 * @param message
	 *            Receved mail message
	 * @return true, if message is PGP inline encrypted
	 */
	public static final boolean isMessageEncryptedInline(final Message message) {
		if (!(message instanceof MimeMessage)) {
			log.debug("Message is not a MIME message, so can't be PGP encrypted. Encountered message class: {}",
				message.getClass());
			return false;
		}

		final boolean[] encrypted = new boolean[1]; // Hack for effective final values
		final BaseMessageVisitor visitor = new BaseMessageVisitor() {

			@Override
			public void visit(final MimePart part) throws Exception {
				if (encrypted[0]) {
					return;
				}

				if (isPgpEncryptedInlineText(part)) {
					encrypted[0] = true;
				} else if (isPgpEncryptedInlineAttachment(part)) {
					encrypted[0] = true;
				} else {
					super.visit(part);
				}
			}
		};
		try {
			visitor.visit((MimeMessage) message);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return encrypted[0];
	}

	private static final boolean isPgpEncryptedInlineText(final Part part) throws MessagingException, IOException {
		// The decoded text must begin exactly with the armor header. Leading whitespace or any
		// text before it means the part is not detected.
		return part.isMimeType("text/plain")
			&& ((String) part.getContent()).startsWith("-----BEGIN PGP MESSAGE-----");
	}

	private static final boolean isPgpEncryptedInlineAttachment(final MimePart part) throws MessagingException {
		// Detection relies only on the filename ending in ".pgp", a case-sensitive check; the
		// attachment bytes are not inspected. The disposition itself is compared
		// case-insensitively.
		if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
			final ContentDisposition contentDisposition = new ContentDisposition(
				part.getHeader(Constants.MIME_HEADER_CONTENT_DISPOSITION, null));
			final String filename = contentDisposition.getParameter("filename");
			return filename != null && filename.endsWith(".pgp");
		}

		return false;
	}

	/**
	 * Defaults to false, so inline text and attachments are decrypted only after
	 * setCheckInline(true).
	 */
	private boolean checkInline;

	/**
	 * Constructor
	 *
	 * @param session
	 *            Mail {@link Session}
	 * @param privateKey
	 *            Secret key
	 */
	public PgpMailDecryptor(final Session session, final SnotifyPgpDecryptionKey privateKey) {
		super(session, privateKey);
	}

	@Override
	protected void decrypt(final MimeMessage msg) throws IOException, MessagingException {
		// Trace output contains the whole message. The second dump at the end contains the
		// decrypted plaintext.
		if (log.isTraceEnabled()) {
			final ByteArrayOutputStream debugBaos = new ByteArrayOutputStream();
			msg.writeTo(debugBaos);
			log.trace("Original email:\n{}\n", debugBaos.toString());
		}

		final BaseMessageVisitor visitor = new BaseMessageVisitor() {

			@Override
			public void visit(final MimePart part) throws Exception {
				// PGP/MIME is checked first, and inline forms only when enabled. A matched part is
				// never descended into. If the sanity check fails, the part is left untouched and
				// not visited further.
				if (isPgpEncrypted(part)) {
					if (PgpMailDecryptor.this.sanityCheck(part)) {
						PgpMailDecryptor.this.decryptPgp(part, (Multipart) part.getContent());
						setChanged(true);
					}
				} else if (PgpMailDecryptor.this.isCheckInline() && isPgpEncryptedInlineText(part)) {
					PgpMailDecryptor.this.decryptPgpInlineText(part);
					setChanged(true);
				} else if (PgpMailDecryptor.this.isCheckInline() && isPgpEncryptedInlineAttachment(part)) {
					PgpMailDecryptor.this.decryptPgpInlineAttachment(part);
					setChanged(true);
				} else {
					super.visit(part);
				}
			}
		};

		// Parts are replaced in place, so after a failure the message may already be partly
		// decrypted.
		try {
			visitor.visit(msg);
		} catch (Exception e) {
			throw new MessagingException("Could not decrypt email. Failure message: " + e.getMessage(), e);
		}

		if (log.isTraceEnabled()) {
			final ByteArrayOutputStream debugBaos = new ByteArrayOutputStream();
			msg.writeTo(debugBaos);
			log.trace("Final email:\n{}\n", debugBaos.toString());
		}
	}

	private boolean sanityCheck(final MimePart part) throws MessagingException, IOException {
		// A content type mismatch on the part only logs a warning. The checks on the multipart
		// below decide.
		if (!part.isMimeType(CONTENT_TYPE_ENCRYPTED)) {
			log.warn("PGP encryption does not have expected content type. Found: {}", part.getContentType());
		}
		final Multipart mp = (Multipart) part.getContent();
		// Exactly two body parts are required: the version part at index 0 and the ciphertext at
		// index 1.
		if (mp.getCount() != 2) {
			log.warn("PGP encryption does not have expected part count. Two expected, but found: {}", mp.getCount());
			return false;
		}
		final String contentType = mp.getContentType();
		if (contentType == null || !contentType.startsWith(CONTENT_TYPE_ENCRYPTED)) {
			log.warn("PGP encryption does not have expected content type. Found: {}", mp.getContentType());
			return false;
		}
		if (!mp.getBodyPart(0).isMimeType(CONTENT_TYPE_PGP_ENCRYPTED_PART1)) {
			log.warn("PGP encryption version part does not have expected content type. Found: {}",
				mp.getBodyPart(0).getContentType());
			return false;
		}
		if (!mp.getBodyPart(1).isMimeType(CONTENT_TYPE_PGP_ENCRYPTED_PART2)) {
			log.warn("PGP encryption content part does not have expected content type. Found: {}",
				mp.getBodyPart(1).getContentType());
			return false;
		}
		return true;
	}

	private void decryptPgp(final Part parentPart, final Multipart contentPart)
		throws MessagingException, IOException {
		log.debug("Decrypting PGP message.");

		// Second part is the encrypted part:
		final BodyPart part = contentPart.getBodyPart(1);

		// Only part 1 is decrypted. The version part is ignored.
		final byte[] decrypted = decryptPart(part);

		// The plaintext is parsed as a complete MIME entity, so its own content type and headers
		// replace the container's.
		final MimeMessage message = new MimeMessage(getSession(), new ByteArrayInputStream(decrypted));

		// Clears the container's disposition so it does not carry over to the decrypted content.
		parentPart.setDisposition(null);
		parentPart.setContent(message.getContent(), message.getContentType());
		// STRUCTURAL_MIME_HEADERS is passed as the exclusion list, keeping the content type just
		// set by setContent.
		MessageUtil.copyNonMatchingHeaders(message, parentPart, Constants.STRUCTURAL_MIME_HEADERS);
	}

	private void decryptPgpInlineText(final MimePart part) throws MessagingException, IOException {
		log.debug("Decrypting inline text.");

		final byte[] decrypted = decryptPart(part);

		final ContentType contentType = new ContentType(part.getContentType());
		// The decrypted bytes are decoded and re-encoded with the part's declared charset, falling
		// back to UTF-8. An unknown charset name throws.
		String charset = contentType.getParameter("charset");
		charset = charset == null ? Constants.UTF8 : charset;

		part.setText(new String(decrypted, charset), charset);
	}

	private void decryptPgpInlineAttachment(final MimePart part) throws MessagingException, IOException {
		log.debug("Decrypting inline attachment.");

		final byte[] decrypted = decryptPart(part);
		// The decrypted attachment is always labelled application/octet-stream, whatever its real
		// type.
		final DataSource dsEncrypted = new ByteArrayDataSource(decrypted, "application/octet-stream");
		part.setDataHandler(new DataHandler(dsEncrypted));

		final ContentDisposition contentDisposition = new ContentDisposition(
			part.getHeader(Constants.MIME_HEADER_CONTENT_DISPOSITION, null));
		// The filename is non-null and ends in ".pgp" only because this method runs after
		// isPgpEncryptedInlineAttachment matched. For example, "report.pdf.pgp" (14 chars) becomes
		// "report.pdf" (10 chars).
		String filename = contentDisposition.getParameter("filename");
		// Strip the ".pgp" extension
		filename = filename.substring(0, filename.length() - 4);
		contentDisposition.setParameter("filename", filename);
		part.setHeader(Constants.MIME_HEADER_CONTENT_DISPOSITION, contentDisposition.toString());
	}

	private byte[] decryptPart(final Part part) throws IOException, MessagingException {
		// The part's stream is closed by try-with-resources, whether decryption succeeds or
		// throws.
		try (InputStream is = part.getInputStream()) {
			return PgpUtil.decrypt(is, getPrivateKey().getKey(), getPrivateKey().getPassword(), true);
		} catch (PGPException e) {
			// Exact match on the library's message text, turned into a wrong-password error. Any
			// other wording falls through to the generic error.
			if ("checksum mismatch at in checksum of 20 bytes".equals(e.getMessage())) {
				throw new MessagingException("Supplied password was wrong to extract private key.", e);
			} else {
				throw new MessagingException(e.getMessage(), e);
			}
		}
	}

	/**
	 * @return the checkInline
	 */
	public boolean isCheckInline() {
		return this.checkInline;
	}

	/**
	 * @param checkInline
	 *            the checkInline to set
	 */
	public void setCheckInline(final boolean checkInline) {
		this.checkInline = checkInline;
	}
}
