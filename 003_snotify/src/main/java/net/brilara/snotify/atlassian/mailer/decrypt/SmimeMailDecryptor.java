package net.brilara.snotify.atlassian.mailer.decrypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Optional;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import net.brilara.snotify.atlassian.common.security.key.secret.SnotifySmimeDecryptionKey;
import net.brilara.snotify.atlassian.common.util.KeyStoreContentFetcher;
import net.brilara.snotify.atlassian.common.util.MessageUtil;
import net.brilara.snotify.atlassian.common.util.SmimeUtil;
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
 * Decrypts an S/MIME enveloped message in place, using a private key looked up in the key store
 * held by the decryption key.
 */
public class SmimeMailDecryptor extends AMailDecryptor<SnotifySmimeDecryptionKey> {

	/** The logger. */
	private static final Logger log = LoggerFactory.getLogger(SmimeMailDecryptor.class);

	/**
	 * Only MimeMessage instances are examined; any other Message class counts as not encrypted.
	 */
	public static final boolean isMessageEncrypted(final Message message) {
		if (!(message instanceof MimeMessage)) {
			log.debug("Message is not a MIME message, so can't be S/MIME encrypted. Encountered message class: {}", message.getClass());
			return false;
		}
		return isMessageEncrypted((Part) message);
	}

	/**
	 * Requires a pkcs7-mime content type in either spelling. An explicit smime-type parameter
	 * decides on its own, and the body is parsed only when that parameter is absent. Any failure
	 * is logged and read as not encrypted, so a malformed header never throws from here.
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
	 * Reads only the first ASN.1 object of the body and compares the ContentInfo type OID; a null
	 * ContentInfo yields false.
	 */
	private static final boolean checkAsn1Type(final Part part) throws IOException, MessagingException {
		try (final ASN1InputStream is = new ASN1InputStream(part.getInputStream())) {
			final ASN1Primitive asn1 = is.readObject();
			final ContentInfo info = ContentInfo.getInstance(asn1);
			return info != null && "1.2.840.113549.1.7.3".equals(info.getContentType().toString());
		}
	}

	public SmimeMailDecryptor(final Session session, final SnotifySmimeDecryptionKey privateKey) {
		super(session, privateKey);
	}

	@Override
	protected void decrypt(final MimeMessage msg) throws IOException, MessagingException {
		try {
			// Serializing the whole message is costly, so it is done only when trace logging is
			// on.
			if (SmimeMailDecryptor.log.isTraceEnabled()) {
				final ByteArrayOutputStream debugBaos = new ByteArrayOutputStream();
				msg.writeTo(debugBaos);
				SmimeMailDecryptor.log.trace("Original email:\n{}\n", debugBaos.toString());
			}

			// Mail that is not encrypted is left untouched and raises no exception.
			if (!SmimeMailDecryptor.isMessageEncrypted(msg)) {
				SmimeMailDecryptor.log.debug("Message is not S/MIME encrypted. Content type encountered: {}", msg.getContentType());
				return;
			}

			final String msgId = MessageUtil.getMessageId(msg);
			final Optional<String> receivedEmail = MessageUtil.getReceivedEmail(msg);
			final SMIMEEnveloped enveloped = new SMIMEEnveloped(msg);
			final ASN1ObjectIdentifier symAlgorithm = enveloped.getContentEncryptionAlgorithm().getAlgorithm();
			SmimeMailDecryptor.log.debug("Used symmetric encryption algorithm: {}", SmimeUtil.getCmsName(symAlgorithm));
			// The cipher is rejected before any key lookup, so the error names the algorithm
			// rather than surfacing as a later CMS failure.
			if (!SmimeUtil.isSupportedSymmetricKeyAlgorithm(symAlgorithm)) {
				throw new MessagingException("Algorithm " + SmimeUtil.getCmsName(symAlgorithm) + " that was used to encrypt Email with ID " + msgId + " is not supported.");
			}

			RecipientInformation recipientInfo = null;
			Recipient recipient = null;
			final RecipientInformationStore recipientInfos = enveloped.getRecipientInfos();
			// The first recipient entry with a matching private key wins; later entries are not
			// tried.
			for (final RecipientInformation info : recipientInfos.getRecipients()) {
				final PrivateKey privateKey = getPrivateKey(info, receivedEmail);
				if (privateKey != null) {
					SmimeMailDecryptor.log.debug("Used asymmetric encryption algorithm: {}", SmimeUtil.getCmsName(info.getKeyEncryptionAlgorithm().getAlgorithm()));
					recipientInfo = info;
					recipient = new JceKeyTransEnvelopedRecipient(privateKey);
					break;
				}
			}
			// This call always throws, so recipientInfo is non-null past this point.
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
			throw new MessagingException("Could not decrypt email. Failure message: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns null rather than throwing when the entry is not key transport, uses an unsupported
	 * key algorithm, or has no key store certificate matching both serial number and issuer.
	 */
	private PrivateKey getPrivateKey(final RecipientInformation info, final Optional<String> receivedEmail) throws GeneralSecurityException {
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

		final KeyStore keyStore = getPrivateKey().getKey();
		SmimeMailDecryptor.log.debug("Looking up private key in key store (size {}) with ID: {}", keyStore.size(), keyId);
		final KeyStoreContentFetcher fetcher = new KeyStoreContentFetcher(keyStore);
		// Set before the lookup so the fetcher can read password-protected private key entries.
		fetcher.keyPassword(getPrivateKey().getPassword());
		try {
			final Optional<Map.Entry<X509Certificate, PrivateKey>> privateKey = fetcher
			        .getEntryFor(c -> c.getSerialNumber().equals(recipientId.getSerialNumber()) && SmimeUtil.getIssuer(c).equals(recipientId.getIssuer()));
			if (privateKey.isPresent()) {
				SmimeMailDecryptor.log.debug("Found private key in key store with ID: {}", keyId);
				// A certificate not matching the receiving address only logs a warning; the key is
				// still returned.
				if (receivedEmail.isPresent() && !SmimeUtil.isCertForEmail(privateKey.get().getKey(), receivedEmail.get())) {
					SmimeMailDecryptor.log.warn("Private key found for ID {} does not seem to suitable for decrypting message received for <{}>. This may be when multiple private keys for the same ID are within the key store, which is not allowed according to RFC5280.",
					        keyId, receivedEmail.get());
				}
				return privateKey.get().getValue();
			}

			SmimeMailDecryptor.log.debug("Found no private key in key store with ID: {}", keyId);
			return null;
		} finally {
			fetcher.destroy();
		}
	}

	/**
	 * Lists every key transport recipient's ID, comma-separated, in the error; "<N/A>" when there
	 * are none.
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
		throw new MessagingException("Found no private key in Key Store to decrypt Email with ID " + msgId + ". Certificate(s) used to encrypt email have ID(s): " + keyIds);
	}

	/**
	 * Serial number plus issuer is the same pair used to match key store entries.
	 */
	private String getKeyId(final KeyTransRecipientId id) {
		return SmimeUtil.getSerialNumber(id.getSerialNumber()) + " from " + id.getIssuer();
	}

	/**
	 * Replaces the message content with the decrypted part's content and carries over that part's
	 * headers.
	 */
	private void decrypt(final MimeMessage msg, final RecipientInformation recipientInfo, final Recipient recipient) throws SMIMEException, CMSException, MessagingException, IOException {
		SmimeMailDecryptor.log.debug("Decrypting content.");
		final MimeBodyPart decryptedPart = SMIMEUtil.toMimeBodyPart(recipientInfo.getContent(recipient));
		msg.setDisposition(null);
		// The transfer encoding of the encrypted body must not be applied to the new plain
		// content.
		msg.removeHeader("Content-Transfer-Encoding");
		final DataSource ds = new ByteArrayDataSource(decryptedPart.getInputStream(), decryptedPart.getContentType());
		msg.setDataHandler(new DataHandler(ds));
		MessageUtil.copyAllHeaders(decryptedPart, msg);
		// Rewrites the message headers so they agree with the new content.
		msg.saveChanges();
	}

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
