/*
 * Detects and decrypts S/MIME enveloped mail in place. The public isMessageEncrypted check first
 * looks at the MIME content type and its smime-type parameter, and parses the body as CMS only
 * when that parameter is absent. decrypt checks the content encryption algorithm, then walks the
 * recipient entries in order until the key provider yields a usable private key. It then replaces
 * the message body and headers with the decrypted part. When no entry has a key, the collected
 * recipient IDs go into the thrown exception.
 */
package net.brilara.cryptography.mail.decrypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.Optional;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.util.ByteArrayDataSource;

import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.mail.IKeyProvider;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1InputStream;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1Primitive;
import net.brilara.thirdparty.org.bouncycastle.asn1.cms.ContentInfo;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSException;
import net.brilara.thirdparty.org.bouncycastle.cms.KeyTransRecipientId;
import net.brilara.thirdparty.org.bouncycastle.cms.Recipient;
import net.brilara.thirdparty.org.bouncycastle.cms.RecipientId;
import net.brilara.thirdparty.org.bouncycastle.cms.RecipientInformation;
import net.brilara.thirdparty.org.bouncycastle.cms.RecipientInformationStore;
import net.brilara.thirdparty.org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMEEnveloped;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMEException;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMEUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decrypts an S/MIME enveloped message in place, using a private key looked up by recipient ID in
 * the given key provider.
 */
public class SmimeMailDecryptor extends AMailDecryptor<SmimeDecryptionKey, KeyTransRecipientId> {

	/** The logger. */
	private static final Logger log = LoggerFactory.getLogger(SmimeMailDecryptor.class);

	/**
	 * Only MimeMessage instances can be S/MIME encrypted here; any other Message subtype returns
	 * false without its content being read.
	 */
	public static final boolean isMessageEncrypted(final Message message) {
		if (!(message instanceof MimeMessage)) {
			log.debug("Message is not a MIME message, so can't be S/MIME encrypted. Encountered message class: {}", message.getClass());
			return false;
		}
		return isMessageEncrypted((Part) message);
	}

	/**
	 * Decides from the header alone when it can. A type other than application/pkcs7-mime or
	 * application/x-pkcs7-mime is false, and an smime-type parameter settles it
	 * case-insensitively, so "application/pkcs7-mime; smime-type=signed-data" is false without
	 * touching the body. Only a pkcs7 type without that parameter is parsed. Any exception, such
	 * as an unparsable content type or unreadable body, is logged and reported as not encrypted.
	 */
	private static final boolean isMessageEncrypted(final Part part) {
		try {
			final ContentType type = new ContentType(part.getContentType());
			if (!(type.match("application/pkcs7-mime") || type.match("application/x-pkcs7-mime"))) {
				return false;
			}

			final String smimeType = type.getParameter("smime-type");
			if (smimeType != null) {
				return "enveloped-data".equalsIgnoreCase(smimeType);
			}
			return checkAsn1Type(part);
		} catch (final Exception e) {
			SmimeMailDecryptor.log.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Reads only the first ASN.1 object of the body, wraps it as a CMS ContentInfo and compares
	 * its content type identifier, as a dotted string, to a fixed value. Try-with-resources closes
	 * the stream whether or not parsing succeeds.
	 */
	private static final boolean checkAsn1Type(final Part part) throws IOException, MessagingException {
		try (final ASN1InputStream is = new ASN1InputStream(part.getInputStream())) {
			final ASN1Primitive asn1 = is.readObject();
			final ContentInfo info = ContentInfo.getInstance(asn1);
			return info != null && "1.2.840.113549.1.7.3".equals(info.getContentType().toString());
		}
	}

	public SmimeMailDecryptor(final Session session) {
		super(session);
	}

	@Override
	protected void decrypt(final MimeMessage msg, final IKeyProvider<KeyTransRecipientId, SmimeDecryptionKey> keyProvider) throws IOException, MessagingException {
		try {
			// The message is serialized only when trace logging is on, so the cost is paid only
			// then.
			if (SmimeMailDecryptor.log.isTraceEnabled()) {
				final ByteArrayOutputStream debugBaos = new ByteArrayOutputStream();
				msg.writeTo(debugBaos);
				SmimeMailDecryptor.log.trace("Original email:\n{}\n", debugBaos.toString());
			}

			// A message that is not encrypted is left untouched and no exception is raised, so
			// callers may pass any MimeMessage.
			if (!SmimeMailDecryptor.isMessageEncrypted(msg)) {
				SmimeMailDecryptor.log.debug("Message is not S/MIME encrypted. Content type encountered: {}", msg.getContentType());
				return;
			}

			final String msgId = MessageUtil.getMessageId(msg);
			final Optional<String> receivedEmail = MessageUtil.getReceivedEmail(msg);
			final SMIMEEnveloped enveloped = new SMIMEEnveloped(msg);
			final ASN1ObjectIdentifier symAlgorithm = enveloped.getContentEncryptionAlgorithm().getAlgorithm();
			SmimeMailDecryptor.log.debug("Used symmetric encryption algorithm: {}", SmimeUtil.getCmsName(symAlgorithm));
			// The algorithm is checked before any key lookup, so an unsupported cipher fails even
			// when a key would be available.
			if (!SmimeUtil.isSupportedSymmetricKeyAlgorithm(symAlgorithm)) {
				throw new MessagingException("Algorithm " + SmimeUtil.getCmsName(symAlgorithm) + " that was used to encrypt Email with ID " + msgId + " is not supported.");
			}

			RecipientInformation recipientInfo = null;
			Recipient recipient = null;
			final RecipientInformationStore recipientInfos = enveloped.getRecipientInfos();
			// Entries are tried in store order, and the first one for which getPrivateKey returns
			// a key wins; later entries are not looked up.
			for (final RecipientInformation info : recipientInfos.getRecipients()) {
				final PrivateKey privateKey = getPrivateKey(info, receivedEmail, keyProvider);
				if (privateKey != null) {
					SmimeMailDecryptor.log.debug("Used asymmetric encryption algorithm: {}", SmimeUtil.getCmsName(info.getKeyEncryptionAlgorithm().getAlgorithm()));
					recipientInfo = info;
					recipient = new JceKeyTransEnvelopedRecipient(privateKey);
					break;
				}
			}
			// throwRecipientCertificateNotFoundException always throws, so past this point
			// recipientInfo and recipient are both set.
			if (recipient == null) {
				throwRecipientCertificateNotFoundException(msgId, recipientInfos);
			}
			decrypt(msg, recipientInfo, recipient);

			if (SmimeMailDecryptor.log.isTraceEnabled()) {
				final ByteArrayOutputStream debugBaos = new ByteArrayOutputStream();
				msg.writeTo(debugBaos);
				SmimeMailDecryptor.log.trace("Final email:\n{}\n", debugBaos.toString());
			}
		} catch (final Exception e) {
			// Every failure, including the MessagingExceptions raised above, reaches the caller
			// wrapped once more, with "Could not decrypt email." put before the original message.
			throw new MessagingException("Could not decrypt email. Failure message: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns null rather than throwing when the entry is not key transport, uses an unsupported
	 * key algorithm, or the provider has no valid key for its ID (serial number and issuer).
	 */
	private PrivateKey getPrivateKey(final RecipientInformation info, final Optional<String> receivedEmail,
	        final IKeyProvider<KeyTransRecipientId, SmimeDecryptionKey> keyProvider) throws GeneralSecurityException {
		// Only key transport entries carry the issuer and serial number that the provider is keyed
		// by; key agreement, KEK and password entries are skipped.
		if (info.getRID().getType() != RecipientId.keyTrans) {
			SmimeMailDecryptor.log.debug("Recipient Info {} is not of type Key Transport ({}), but {}", info.getRID(), RecipientId.keyTrans, info.getRID().getType());
			return null;
		}

		final KeyTransRecipientId recipientId = (KeyTransRecipientId) info.getRID();
		final String keyId = getKeyId(recipientId);
		if (!SmimeUtil.isSupportedAsymmetricKeyAlgorithm(info.getKeyEncryptionAlgorithm().getAlgorithm())) {
			SmimeMailDecryptor.log.warn("Key {} cannot be used for decryption, as the asymmetric algorith is not supported. Used algorithm: {}", keyId,
			        SmimeUtil.getCmsName(info.getKeyEncryptionAlgorithm().getAlgorithm()));
			return null;
		}

		SmimeMailDecryptor.log.debug("Looking up private key with ID: {}", keyId);
		final SmimeDecryptionKey privateKey = keyProvider.getKey(recipientId);
		// A key the provider reports as not valid is treated like a missing one, so the caller
		// moves on to the next recipient entry.
		if (privateKey != null && privateKey.isValid()) {
			SmimeMailDecryptor.log.debug("Found private key with ID: {}", keyId);
			// The address check only warns: a key whose certificate does not match the received
			// address is still returned. The check is skipped when no received address was found
			// or the key has no certificate.
			if (receivedEmail.isPresent() && privateKey.getPublicCert() != null && !SmimeUtil.isCertForEmail(privateKey.getPublicCert(), receivedEmail.get())) {
				SmimeMailDecryptor.log.warn("Private key found for ID {} does not seem to suitable for decrypting message received for <{}>. This may be when multiple private keys for the same ID are within the key store, which is not allowed according to RFC5280.",
				        keyId, receivedEmail.get());
			}
			return privateKey.getKey();
		}

		SmimeMailDecryptor.log.debug("Found no valid private key with ID: {}", keyId);
		return null;
	}

	/**
	 * Always throws. The message lists the ID of each key transport entry joined by ", ", so two
	 * entries give "A from X, B from Y"; when there are none the list reads "<N/A>". Each entry's
	 * recipient type is logged at debug level along the way.
	 */
	private void throwRecipientCertificateNotFoundException(final String msgId, final RecipientInformationStore recipientInfos) throws MessagingException {
		String keyIds = null;
		for (final RecipientInformation info : recipientInfos.getRecipients()) {
			final RecipientId id = info.getRID();
			SmimeMailDecryptor.log.debug("Recipient Type encountered: {}", getRecipientType(id));
			if (id.getType() != RecipientId.keyTrans || !(id instanceof KeyTransRecipientId)) {
				continue;
			}

			final String keyId = getKeyId((KeyTransRecipientId) id);
			SmimeMailDecryptor.log.debug("Key ID: {}", keyId);
			if (keyIds == null) {
				keyIds = keyId;
			} else {
				keyIds += ", " + keyId;
			}
		}

		if (keyIds == null) {
			keyIds = "<N/A>";
		}
		throw new MessagingException("Found no valid private key to decrypt Email with ID " + msgId + ". Certificate(s) used to encrypt email have ID(s): " + keyIds);
	}

	/**
	 * Formats an ID as "<serial> from <issuer>", with the serial number rendered by SmimeUtil;
	 * used both in log lines and in the not-found exception.
	 */
	private String getKeyId(final KeyTransRecipientId id) {
		return SmimeUtil.getSerialNumber(id.getSerialNumber()) + " from " + id.getIssuer();
	}

	/**
	 * recipientInfo.getContent unwraps the content key with the recipient's private key and
	 * decrypts the body; SMIMEUtil then parses the result into a MimeBodyPart.
	 */
	private void decrypt(final MimeMessage msg, final RecipientInformation recipientInfo, final Recipient recipient) throws SMIMEException, CMSException, MessagingException, IOException {
		SmimeMailDecryptor.log.debug("Decrypting content.");
		final MimeBodyPart decryptedPart = SMIMEUtil.toMimeBodyPart(recipientInfo.getContent(recipient));
		// The outer disposition and transfer encoding described the encrypted body, so they are
		// dropped before the decrypted content and the decrypted part's headers are put on the
		// message.
		msg.setDisposition(null);
		msg.removeHeader("Content-Transfer-Encoding");
		// The decrypted bytes are buffered under the decrypted part's own content type, which
		// becomes the message's new content.
		final DataSource ds = new ByteArrayDataSource(decryptedPart.getInputStream(), decryptedPart.getContentType());
		msg.setDataHandler(new DataHandler(ds));
		MessageUtil.copyAllHeaders(decryptedPart, msg);
		// saveChanges lets the message update its headers from the new data handler before it is
		// written or sent.
		msg.saveChanges();
	}

	/**
	 * Maps a recipient type constant to a short label for debug logging; any unknown type becomes
	 * "<N/A>".
	 */
	private String getRecipientType(final RecipientId id) {
		switch (id.getType()) {
		case RecipientId.keyAgree:
			return "KeyAgree";
		case RecipientId.keyTrans:
			return "KeyTrans";
		case RecipientId.kek:
			return "Kek";
		case RecipientId.password:
			return "Password";
		default:
			return "<N/A>";
		}
	}

}
