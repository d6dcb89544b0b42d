/*
 * Finds and decrypts PGP-encrypted mail in place. The static checks walk a message's MIME tree
 * with a BaseMessageVisitor and stop at the first match: a multipart/encrypted container with the
 * PGP protocol, a text/plain part starting with the PGP armor header, an attachment named "*.pgp",
 * or an attachment whose file name matches a given regex. decrypt walks the tree the same way but
 * replaces each match with its plaintext; the inline and attachment forms are handled only when
 * checkInline is set. Every form goes through decryptPart and the stream-level decrypt, which take
 * the first recipient packet for which the key provider returns a valid key.
 * preferredAlgorithmUsed is reset at the start of each decrypt call, so it must be read after
 * decryptMessage returns and before the next call.
 */
package net.brilara.cryptography.mail.decrypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentDisposition;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;
import jakarta.mail.util.ByteArrayDataSource;

import net.brilara.snotify.atlassian.common.Constants;
import net.brilara.cryptography.key.pgp.PgpDecryptionKey;
import net.brilara.cryptography.mail.IKeyProvider;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.cryptography.mail.visitor.BaseMessageVisitor;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPCompressedData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPEncryptedData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPEncryptedDataList;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPLiteralData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPObjectFactory;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPOnePassSignatureList;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PGP mail decryptor
 */
public class PgpMailDecryptor extends AMailDecryptor<PgpDecryptionKey, Long> {

	/**
	 * Matched against the outer container; the match ignores case and parameters, so
	 * "Multipart/Encrypted; boundary=x" still matches.
	 */
	private static final String CONTENT_TYPE_ENCRYPTED = "multipart/encrypted";
	private static final String CONTENT_TYPE_ENCRYPTED_PROTOCOL_PARAM = "protocol";
	/**
	 * Same text as PART1, but used for a different check: this is the value of the container's
	 * protocol parameter, while PART1 is the content type sanityCheck requires of body part 0.
	 */
	private static final String CONTENT_TYPE_ENCRYPTED_PROTOCOL_VALUE = "application/pgp-encrypted";
	private static final String CONTENT_TYPE_PGP_ENCRYPTED_PART1 = "application/pgp-encrypted";
	/**
	 * Content type sanityCheck requires of body part 1, the one that holds the encrypted payload.
	 */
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
		// Only a MimeMessage can be walked by the visitor, so any other Message type is reported
		// as not encrypted.
		if (!(message instanceof MimeMessage)) {
			log.debug("Message is not a MIME message, so can't be PGP encrypted. Encountered message class: {}",
				message.getClass());
			return false;
		}

		final boolean[] encrypted = new boolean[1]; // Hack for effective final values
		final BaseMessageVisitor visitor = new BaseMessageVisitor() {

			@Override
			public void visit(final MimePart part) throws Exception {
				// Once a match is found, every later visit returns at once, so the rest of the
				// tree is skipped and the flag stays true.
				if (encrypted[0]) {
					return;
				}

				if (isPgpEncrypted(part)) {
					encrypted[0] = true;
				} else {
					// Parts that don't match are handed to the base visitor's own handling of the
					// part.
					super.visit(part);
				}
			}
		};
		try {
			visitor.visit((MimeMessage) message);
		} catch (Exception e) {
			// A failure during the walk is logged and swallowed, so the method returns what was
			// found before the failure, which is false if nothing was found.
			log.error(e.getMessage(), e);
		}
		return encrypted[0];
	}

	private static final boolean isPgpEncrypted(final MimePart part) throws MessagingException {
		final ContentType contentType = new ContentType(part.getContentType());
		// For example, a container with protocol="application/pgp-encrypted" gives true, while a
		// multipart/encrypted container with any other protocol value, or none, gives false.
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

				// The inline text check runs before the ".pgp" attachment check; either match sets
				// the flag.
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
		// The content must begin exactly with the armor header, so leading whitespace or a
		// text/html part fails. isMimeType ignores parameters such as charset.
		return part.isMimeType("text/plain")
			&& ((String) part.getContent()).startsWith("-----BEGIN PGP MESSAGE-----");
	}

	private static final boolean isPgpEncryptedInlineAttachment(final MimePart part) throws MessagingException {
		// Only parts with an "attachment" disposition, in any case, are checked. The file name
		// comes from the raw Content-Disposition header, and the ".pgp" test is case-sensitive, so
		// "data.PGP" does not match.
		if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
			final ContentDisposition contentDisposition = new ContentDisposition(
				part.getHeader(Constants.MIME_HEADER_CONTENT_DISPOSITION, null));
			final String filename = contentDisposition.getParameter("filename");
			return filename != null && filename.endsWith(".pgp");
		}

		return false;
	}

	/**
	 * Method which checks if given message has a PGP encrypted binary attachment, that is an
	 * attachment whose file name matches the given regular expression
	 *
	 * @param message
	 *            Receved mail message
	 * @param regex
	 *            Regular expression for the file name
	 * @return true, if message has such an attachment
	 */
	public static final boolean isMessageEncryptedBinary(final Message message, final String regex) {
		// A null regex or a message that is not MIME short-circuits to false before any walk.
		if (!(message instanceof MimeMessage) || regex == null) {
			return false;
		}

		final boolean[] encrypted = new boolean[1]; // Hack for effective final values
		final BaseMessageVisitor visitor = new BaseMessageVisitor() {

			@Override
			public void visit(final MimePart part) throws Exception {
				if (encrypted[0]) {
					return;
				}

				if (isPgpEncryptedBinaryAttachment(part, regex)) {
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

	private static final boolean isPgpEncryptedBinaryAttachment(final MimePart part, final String regex)
		throws MessagingException {
		if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
			final ContentDisposition contentDisposition = new ContentDisposition(
				part.getHeader(Constants.MIME_HEADER_CONTENT_DISPOSITION, null));
			final String filename = contentDisposition.getParameter("filename");
			// String.matches must match the whole file name: the regex ".*\\.gpg" matches
			// "data.gpg", but "gpg" alone does not.
			return filename != null && filename.matches(regex);
		}

		return false;
	}

	/**
	 * Defaults to false, so without the setter only PGP/MIME containers are decrypted.
	 */
	private boolean checkInline;

	/**
	 * File name pattern of binary attachments decrypted like ".pgp" ones when inline checking is
	 * on; null for none.
	 */
	private String binaryRegex;

	/**
	 * Whether the last decryption used only symmetric algorithms preferred by the decryption key.
	 */
	private boolean preferredAlgorithmUsed = true;

	/**
	 * Constructor
	 *
	 * @param session
	 *            Mail {@link Session}
	 */
	public PgpMailDecryptor(final Session session) {
		// The superclass rejects a null session, and decryptPgp later uses that session to parse
		// the decrypted MIME.
		super(session);
	}

	@Override
	protected void decrypt(final MimeMessage msg, final IKeyProvider<Long, PgpDecryptionKey> keyProvider)
		throws IOException, MessagingException {
		// Reset first so the flag reflects only the parts decrypted in this call.
		this.preferredAlgorithmUsed = true;
		// The whole message is serialized only when trace logging is on.
		if (log.isTraceEnabled()) {
			final ByteArrayOutputStream debugBaos = new ByteArrayOutputStream();
			msg.writeTo(debugBaos);
			log.trace("Original email:\n{}\n", debugBaos.toString());
		}

		final BaseMessageVisitor visitor = new BaseMessageVisitor() {

			@Override
			public void visit(final MimePart part) throws Exception {
				// PGP/MIME is tried first. A container that fails sanityCheck is neither decrypted
				// nor walked further. Matched parts are replaced and not passed to super.visit, so
				// their new content is not walked. The binary regex is consulted only when inline
				// checking is on and a regex is set.
				if (isPgpEncrypted(part)) {
					if (PgpMailDecryptor.this.sanityCheck(part)) {
						PgpMailDecryptor.this.decryptPgp(part, (Multipart) part.getContent(), keyProvider);
						setChanged(true);
					}
				} else if (PgpMailDecryptor.this.isCheckInline() && isPgpEncryptedInlineText(part)) {
					PgpMailDecryptor.this.decryptPgpInlineText(part, keyProvider);
					setChanged(true);
				} else if (PgpMailDecryptor.this.isCheckInline() && (isPgpEncryptedInlineAttachment(part)
					|| (getBinaryRegex() != null && isPgpEncryptedBinaryAttachment(part, getBinaryRegex())))) {
					PgpMailDecryptor.this.decryptPgpInlineAttachment(part, keyProvider);
					setChanged(true);
				} else {
					super.visit(part);
				}
			}
		};

		try {
			visitor.visit(msg);
		} catch (Exception e) {
			// Every failure, including IOException, is wrapped in one MessagingException with the
			// original as its cause. Parts replaced before the failure stay replaced in msg.
			throw new MessagingException("Could not decrypt email. Failure message: " + e.getMessage(), e);
		}

		if (log.isTraceEnabled()) {
			final ByteArrayOutputStream debugBaos = new ByteArrayOutputStream();
			msg.writeTo(debugBaos);
			log.trace("Final email:\n{}\n", debugBaos.toString());
		}
	}

	/**
	 * A wrong outer type only warns here, because the caller reached this method through
	 * isPgpEncrypted, which already matched that type. The decisive checks are: exactly two body
	 * parts, a multipart type that starts (case-sensitively) with "multipart/encrypted", part 0 of
	 * type application/pgp-encrypted and part 1 of type application/octet-stream. For example, a
	 * three-part container fails the count check and returns false.
	 */
	private boolean sanityCheck(final MimePart part) throws MessagingException, IOException {
		if (!part.isMimeType(CONTENT_TYPE_ENCRYPTED)) {
			log.warn("PGP encryption does not have expected content type. Found: {}", part.getContentType());
		}
		final Multipart mp = (Multipart) part.getContent();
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

	/**
	 * The decrypted bytes of part 1 must form a complete MIME message. Its content and type
	 * replace the whole container, so the version part is dropped.
	 */
	private void decryptPgp(final Part parentPart, final Multipart contentPart,
		final IKeyProvider<Long, PgpDecryptionKey> keyProvider) throws MessagingException, IOException {
		log.debug("Decrypting PGP message.");

		// Second part is the encrypted part:
		final BodyPart part = contentPart.getBodyPart(1);

		final byte[] decrypted = decryptPart(part, keyProvider);

		final MimeMessage message = new MimeMessage(getSession(), new ByteArrayInputStream(decrypted));

		// Clears the container's disposition so the plaintext is not marked as an attachment.
		parentPart.setDisposition(null);
		parentPart.setContent(message.getContent(), message.getContentType());
		// Headers of the decrypted message are copied onto the former container, with the five
		// structural Content-* headers passed as the list to match against.
		MessageUtil.copyNonMatchingHeaders(message, parentPart, Constants.STRUCTURAL_MIME_HEADERS);
	}

	private void decryptPgpInlineText(final MimePart part, final IKeyProvider<Long, PgpDecryptionKey> keyProvider)
		throws MessagingException, IOException {
		log.debug("Decrypting inline text.");

		final byte[] decrypted = decryptPart(part, keyProvider);

		// The charset comes from the encrypted part's own Content-Type and falls back to UTF-8.
		// For example, "text/plain; charset=ISO-8859-1" decodes the bytes as ISO-8859-1 and sets
		// the text with that same charset. An unknown charset name throws
		// UnsupportedEncodingException.
		final ContentType contentType = new ContentType(part.getContentType());
		String charset = contentType.getParameter("charset");
		charset = charset == null ? Constants.UTF8 : charset;

		part.setText(new String(decrypted, charset), charset);
	}

	private void decryptPgpInlineAttachment(final MimePart part,
		final IKeyProvider<Long, PgpDecryptionKey> keyProvider) throws MessagingException, IOException {
		log.debug("Decrypting inline attachment.");

		final byte[] decrypted = decryptPart(part, keyProvider);
		// The plaintext always gets application/octet-stream, whatever type the encrypted
		// attachment had.
		final DataSource dsEncrypted = new ByteArrayDataSource(decrypted, "application/octet-stream");
		part.setDataHandler(new DataHandler(dsEncrypted));

		final ContentDisposition contentDisposition = new ContentDisposition(
			part.getHeader(Constants.MIME_HEADER_CONTENT_DISPOSITION, null));
		// The filename is non-null because this method runs after an attachment check matched. For
		// example, "report.pdf.pgp" (14 chars) becomes "report.pdf" (10 chars); a name matched by
		// the binary pattern without ".pgp" keeps its name.
		String filename = contentDisposition.getParameter("filename");
		// Strip the ".pgp" extension
		if (filename.endsWith(".pgp")) {
			filename = filename.substring(0, filename.length() - 4);
			// The header is rewritten only when the name has changed.
			contentDisposition.setParameter("filename", filename);
			part.setHeader(Constants.MIME_HEADER_CONTENT_DISPOSITION, contentDisposition.toString());
		}
	}

	private byte[] decryptPart(final Part part, final IKeyProvider<Long, PgpDecryptionKey> keyProvider)
		throws IOException, MessagingException {
		// The part's stream is closed by the try block after decryption, whether it succeeds or
		// fails.
		try (InputStream is = part.getInputStream()) {
			return decrypt(is, keyProvider);
		} catch (PGPException e) {
			// Only a PGPException with exactly this message is reported as a wrong password. Other
			// PGPExceptions keep their own message, and IOException and MessagingException pass
			// through unwrapped.
			if ("checksum mismatch at in checksum of 20 bytes".equals(e.getMessage())) {
				throw new MessagingException("Supplied password was wrong to extract private key.", e);
			} else {
				throw new MessagingException(e.getMessage(), e);
			}
		}
	}

	private byte[] decrypt(final InputStream is, final IKeyProvider<Long, PgpDecryptionKey> keyProvider)
		throws IOException, PGPException, MessagingException {
		// Accepts both ASCII-armored and binary input.
		final InputStream decIn = PGPUtil.getDecoderStream(is);

		final BcKeyFingerprintCalculator fingerPrintCalculator = new BcKeyFingerprintCalculator();
		final PGPObjectFactory pgpFactory = new PGPObjectFactory(decIn, fingerPrintCalculator);

		PGPEncryptedDataList encDataList;
		final Object obj = pgpFactory.nextObject();

		// The first object might be a marker packet
		if (obj instanceof PGPEncryptedDataList) {
			encDataList = (PGPEncryptedDataList) obj;
		} else {
			encDataList = (PGPEncryptedDataList) pgpFactory.nextObject();
		}

		PgpDecryptionKey privateKey = null;
		PGPPublicKeyEncryptedData encData = null;
		// Collects the ID of every public-key packet examined, so two packets with IDs a and b
		// without a usable key give "a, b" in the error.
		String keyIds = null;
		final Iterator<PGPEncryptedData> encDataIter = encDataList.getEncryptedDataObjects();

		// Stops at the first encrypted-data packet for whose key ID the provider has a valid key,
		// and encData keeps that packet for decrypting.
		while (privateKey == null && encDataIter.hasNext()) {
			final PGPEncryptedData data = encDataIter.next();
			// Packets that are not public-key encrypted are skipped and not listed.
			if (!(data instanceof PGPPublicKeyEncryptedData)) {
				continue;
			}
			encData = (PGPPublicKeyEncryptedData) data;
			final String keyId = PgpUtil.getPrettyId(encData.getKeyID());
			keyIds = keyIds == null ? keyId : keyIds + ", " + keyId;

			final PgpDecryptionKey key = keyProvider.getKey(encData.getKeyID());
			if (key != null && key.isValid()) {
				log.debug("Found private key with ID: {}", keyId);
				privateKey = key;
			} else {
				log.debug("Found no valid private key with ID {}: {}", keyId, key == null ? null : key.getKeyValidity());
			}
		}

		// When no public-key packet exists at all, the message shows "<N/A>"; otherwise it shows
		// the IDs that were tried.
		if (privateKey == null) {
			throw new MessagingException("Found no valid private key to decrypt email. Key(s) used to encrypt email have ID(s): "
				+ (keyIds == null ? "<N/A>" : keyIds));
		}

		final BcPublicKeyDataDecryptorFactory decFactory = new BcPublicKeyDataDecryptorFactory(privateKey.getKey());
		// The private key recovers the session key, which reveals which symmetric algorithm the
		// sender chose.
		final int algorithm = encData.getSymmetricAlgorithm(decFactory);
		log.debug("Used symmetric encryption algorithm: {}", PgpUtil.getSymmetricCipherName(algorithm));
		// A non-preferred algorithm only warns and clears the flag; decryption still goes on.
		if (!isPreferredAlgorithm(algorithm, privateKey.getKeyRing())) {
			log.warn("Symmetric key algorithm {} is not preferred by key {}.", PgpUtil.getSymmetricCipherName(algorithm),
				PgpUtil.getPrettyId(encData.getKeyID()));
			this.preferredAlgorithmUsed = false;
		}
		final InputStream encDataIn = encData.getDataStream(decFactory);
		final PGPObjectFactory objFact = new PGPObjectFactory(encDataIn, fingerPrintCalculator);

		// Only one layer of compression is unwrapped before the literal data check.
		Object message = objFact.nextObject();

		if (message instanceof PGPCompressedData) {
			final PGPCompressedData compressedData = (PGPCompressedData) message;
			final PGPObjectFactory compressedFact = new PGPObjectFactory(compressedData.getDataStream(),
				fingerPrintCalculator);

			message = compressedFact.nextObject();
		}

		final byte[] decrypted;
		// The whole literal payload is buffered in memory before it is returned.
		if (message instanceof PGPLiteralData) {
			final ByteArrayOutputStream decOut = new ByteArrayOutputStream();
			((PGPLiteralData) message).getInputStream().transferTo(decOut);
			decrypted = decOut.toByteArray();
		} else if (message instanceof PGPOnePassSignatureList) {
			throw new PGPException("Encrypted message contains a signed message - not literal data.");
		} else {
			throw new PGPException("Message is not a simple encrypted file - type unknown: " + message);
		}

		// The integrity check needs the data read to the end, so it follows the read. A failed
		// check throws before any plaintext is returned. Packets without integrity protection are
		// not checked.
		if (encData.isIntegrityProtected() && !encData.verify()) {
			throw new PGPException("Message failed integrity check.");
		}
		return decrypted;
	}

	/**
	 * An algorithm is preferred if the key ring lists it among its preferred symmetric algorithms.
	 */
	private static boolean isPreferredAlgorithm(final int algorithm, final PGPSecretKeyRing ring) {
		// A key without a ring counts as preferred, so the flag stays true. Otherwise the ring's
		// public keys are copied into a public ring for the preference lookup. If the ring lists
		// algorithms A and B, a message using B is preferred and one using C is not.
		if (ring == null) {
			return true;
		}
		final List<PGPPublicKey> publicKeys = new ArrayList<>();
		ring.getPublicKeys().forEachRemaining(publicKeys::add);
		for (final int preferred : PgpUtil.getPreferredSymmetricKeyAlgorithms(new PGPPublicKeyRing(publicKeys))) {
			if (preferred == algorithm) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return whether the last decrypted message used only preferred symmetric algorithms
	 */
	public boolean isPreferredAlgorithmUsed() {
		// Stays true when the last call decrypted nothing, or when every decrypted part used a
		// preferred algorithm.
		return this.preferredAlgorithmUsed;
	}

	/**
	 * @return the binaryRegex
	 */
	public String getBinaryRegex() {
		// Read by decrypt only when checkInline is true; null turns off the regex check.
		return this.binaryRegex;
	}

	/**
	 * @param binaryRegex
	 *            the binaryRegex to set
	 */
	public void setBinaryRegex(final String binaryRegex) {
		this.binaryRegex = binaryRegex;
	}

	/**
	 * @return the checkInline
	 */
	public boolean isCheckInline() {
		// Governs inline text, ".pgp" attachments and regex-matched attachments in decrypt only;
		// the static detection methods ignore it.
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
