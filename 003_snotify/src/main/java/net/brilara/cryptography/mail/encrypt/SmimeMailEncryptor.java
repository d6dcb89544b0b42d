/*
 * Encrypts an outgoing MimeMessage in place as S/MIME enveloped data. encrypt registers the
 * recipient certificate as an RSA key-transport recipient on an SMIMEEnvelopedGenerator, adding
 * the sender certificate when the inherited sender key is present and valid. It then builds a
 * content encryptor and swaps the message content and headers for the generated enveloped body.
 * The content cipher is the forced algorithm and key size if set, otherwise AES-256-CBC, with an
 * AES-128-CBC retry when building fails on an illegal key size. The X-Encrypted header naming the
 * cipher is added after encryption, so it stays readable outside the envelope.
 */
package net.brilara.cryptography.mail.encrypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.text.MessageFormat;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;

import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSAlgorithm;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSException;
import net.brilara.thirdparty.org.bouncycastle.cms.KeyTransRecipientInfoGenerator;
import net.brilara.thirdparty.org.bouncycastle.cms.bc.BcCMSContentEncryptorBuilder;
import net.brilara.thirdparty.org.bouncycastle.cms.bc.BcRSAKeyTransRecipientInfoGenerator;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMEException;
import net.brilara.thirdparty.org.bouncycastle.operator.OutputEncryptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmimeMailEncryptor extends AMailEncryptor<SmimeEncryptionKey> {
	private static final Logger log = LoggerFactory.getLogger(SmimeMailEncryptor.class);
	private static final String XENCRPYTED_MAIL_VALUE = "by {0} {1} at {2} using S/MIME encryption with {3}";

	/**
	 * Null means no override; createOutputEncryptor then uses AES-256-CBC and ignores
	 * forceSymmetricKeySize.
	 */
	private ASN1ObjectIdentifier forceSymmetricKeyAlgorithm;
	/**
	 * Read only when an algorithm is forced; 0 selects the builder constructor without a key size.
	 */
	private int forceSymmetricKeySize;

	/**
	 * @param session   The mail session.
	 */
	public SmimeMailEncryptor(final Session session) {
		super(session);
	}

	/**
	 * Encrypt the given {@link MimeMessage} with the given public key.
	 *
	 * @param msg The {@link MimeMessage} to encrypt.
	 * @param publicKey The	{@link SmimeEncryptionKey} for the receiver of the email.
	 * @throws MessagingException if something goes wrong.
	 * @throws IOException        if something goes wrong.
	 */
	@Override
	protected void encrypt(final MimeMessage msg, final SmimeEncryptionKey publicKey) throws IOException, MessagingException {
		log.debug("Encrypting email with certificate: {}", publicKey.getKey());

		if (log.isTraceEnabled()) {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			msg.writeTo(baos);
			log.trace("Original email:\n{}\n", baos.toString());
		}

		final SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();

		// A recipient failure throws, while addSenderEncryption only logs its own failures, so the
		// mail can still be encrypted to the recipient alone.
		addRecipientEncryption(gen, publicKey);
		addSenderEncryption(gen);

		final OutputEncryptor encryptor = createOutputEncryptor();
		encrypt(msg, gen, encryptor);
		// Refreshes headers derived from the new enveloped content set by the private encrypt.
		msg.saveChanges();

		if (log.isTraceEnabled()) {
			final ASN1ObjectIdentifier symAlg = encryptor.getAlgorithmIdentifier().getAlgorithm();
			// With an AES-GCM content cipher the final message is not written out at trace level;
			// with any other cipher it is serialized like the original.
			if (symAlg.equals(CMSAlgorithm.AES128_GCM)
					|| symAlg.equals(CMSAlgorithm.AES192_GCM)
					|| symAlg.equals(CMSAlgorithm.AES256_GCM)) {
				log.trace("Final email: Cannot log email, because of implementation details of algorithm {}.", SmimeUtil.getCmsName(symAlg));
			} else {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				msg.writeTo(baos);
				log.trace("Final email:\n{}\n", baos.toString());
			}
		}

		log.debug("Encrypting email successfully finished.");
	}

	/**
	 * Forced AES-192-CBC with size 0 uses the one-argument builder. A forced algorithm with size
	 * 128 uses the two-argument builder. With no forced algorithm the result is AES-256-CBC even
	 * if a size was set, since keySize is reset to 0.
	 */
	private OutputEncryptor createOutputEncryptor() throws MessagingException {
		ASN1ObjectIdentifier symAlg = getForceSymmetricKeyAlgorithm();
		int keySize = getForceSymmetricKeySize();
		if (symAlg == null) {
			// Default to AES256_CBC without a variable key size.
			symAlg = CMSAlgorithm.AES256_CBC;
			keySize = 0;
		}
		log.debug("Used symmetric encryption algorithm: {}", SmimeUtil.getCmsName(symAlg));
		if (keySize != 0) {
			log.debug("Variable key size used: {}", keySize);
		}

		OutputEncryptor encryptor;
		try {
			encryptor = keySize == 0
					? new BcCMSContentEncryptorBuilder(symAlg).build()
					: new BcCMSContentEncryptorBuilder(symAlg, keySize).build();
		} catch (final CMSException e) {
			// Only an error message containing "Illegal key size" triggers the AES-128-CBC retry.
			// Any other builder failure, or a failed retry, becomes a MessagingException.
			if (e.getMessage().contains("Illegal key size")) {
				log.debug(e.getMessage(), e);
				log.warn("\"Java Cryptography Extension (JCE) Unlimited Strength\" is not installed on this machine. {} encryption cannot be used. Using fallback AES128_CBC encryption algorithm.", SmimeUtil.getCmsName(symAlg));
				try {
					encryptor = new BcCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build();
				} catch (final CMSException e1) {
					throw new MessagingException("Could not create fallback content encryptor. Error message: " + e1.getMessage(), e1);
				}
			} else {
				throw new MessagingException("Could not create content encryptor. Error message: " + e.getMessage(), e);
			}
		}
		return encryptor;
	}

	/**
	 * Wraps the key's X.509 certificate for RSA key transport; an encoding failure aborts the
	 * whole encryption.
	 */
	private void addRecipientEncryption(final SMIMEEnvelopedGenerator gen, final SmimeEncryptionKey publicKey) throws IOException, MessagingException {
		log.debug("Adding encryption information for recipient.");
		try {
			final KeyTransRecipientInfoGenerator infoGenerator = new BcRSAKeyTransRecipientInfoGenerator(new JcaX509CertificateHolder(publicKey.getKey()));
			gen.addRecipientInfoGenerator(infoGenerator);
		} catch (final CertificateEncodingException e) {
			throw new MessagingException("Could not use certificate for encryption. Error message: " + e.getMessage(),e);
		}
	}

	private void addSenderEncryption(final SMIMEEnvelopedGenerator gen) {
		log.debug("Sender key: {}", getSenderKey());

		// Uses the same present-and-valid test as the PGP encryptor. An absent or invalid sender
		// key adds no second recipient, and catching every Exception keeps a bad sender
		// certificate from failing the encryption.
		if (getSenderKey().isPresent() && getSenderKey().get().isValid()) {
			log.debug("Adding encryption information for sender.");
			try {
				final KeyTransRecipientInfoGenerator infoGenerator = new BcRSAKeyTransRecipientInfoGenerator(new JcaX509CertificateHolder(getSenderKey().get().getKey()));
				gen.addRecipientInfoGenerator(infoGenerator);
			} catch (final Exception e) {
				log.error("Could not use sender certificate for encryption. Error message: " + e.getMessage(),e);
			}
		}
	}

	/**
	 * Content that is already a MimeBodyPart or MimeMultipart goes to the generator directly. Any
	 * other content, such as a plain text body, is first wrapped in a new MimeBodyPart that
	 * carries copies of the message headers and the message's content type.
	 */
	private void encrypt(final MimeMessage msg, final SMIMEEnvelopedGenerator gen, final OutputEncryptor encryptor) throws IOException, MessagingException {
		log.debug("Encrypting content.");

		MimeBodyPart encryptedBody;
	    try {
			if (msg.getContent() instanceof MimeBodyPart || msg.getContent() instanceof MimeMultipart) {
				encryptedBody = gen.generate(msg, encryptor);
			} else {
				final MimeBodyPart part = new MimeBodyPart();
				MessageUtil.copyAllHeaders(msg, part);
				part.setContent(msg.getContent(), msg.getContentType());
				encryptedBody = gen.generate(part, encryptor);
			}
		} catch (final SMIMEException e) {
			throw new MessagingException("Could not encrypt email. Error Message: " + e.getMessage(), e);
		}

	    // The enveloped part's content and headers, Content-Type included, overwrite the message's
	    // own, turning the original message into the S/MIME container.
	    msg.setContent(encryptedBody.getContent(), encryptedBody.getContentType());
	    MessageUtil.copyAllHeaders(encryptedBody, msg);

		// Names the cipher actually built, which may be the AES-128-CBC fallback rather than the
		// forced or default one.
		final String xencryptedMailValue = getXencryptedMailValue(SmimeUtil.getCmsName(encryptor.getAlgorithmIdentifier().getAlgorithm()));
		msg.addHeader("X-Encrypted", MimeUtility.fold("X-Encrypted".length() + 2, xencryptedMailValue));
	}

	/**
	 * Takes an already resolved CMS name, whereas the PGP variant takes a numeric id.
	 */
	protected String getXencryptedMailValue(final String encryptionAlgorithm) {
		return MessageFormat.format(XENCRPYTED_MAIL_VALUE, getProductInfo().getProduct(), getProductInfo().getVersion(), getProductInfo().getHost(), encryptionAlgorithm);
	}

	public ASN1ObjectIdentifier getForceSymmetricKeyAlgorithm() {
		return forceSymmetricKeyAlgorithm;
	}

	public void setForceSymmetricKeyAlgorithm(final ASN1ObjectIdentifier forceSymmetricKeyAlgorithm) {
		this.forceSymmetricKeyAlgorithm = forceSymmetricKeyAlgorithm;
	}

	public int getForceSymmetricKeySize() {
		return forceSymmetricKeySize;
	}

	public void setForceSymmetricKeySize(final int forceSymmetricKeySize) {
		this.forceSymmetricKeySize = forceSymmetricKeySize;
	}
}
