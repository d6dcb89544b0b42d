/*
 * Encrypts an outgoing MimeMessage in place as PGP/MIME. encrypt picks a symmetric cipher and adds
 * an X-Encrypted header. It then serializes the whole message and encrypts it to the recipient
 * key, and also to the inherited sender key when that key is present and valid. Finally it
 * replaces the body with a multipart/encrypted structure. The cipher is either forced, taken from
 * the recipient key alone, or the first algorithm both key rings prefer, with a fixed fallback.
 * addSenderEncryption drives both the cipher choice and the key list, so the two always agree on
 * whether the sender is included.
 */
package net.brilara.cryptography.mail.encrypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.util.ByteArrayDataSource;

import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpMailEncryptor extends AMailEncryptor<PgpEncryptionKey> {
	private static final Logger log = LoggerFactory.getLogger(PgpMailEncryptor.class);
	private static final String XENCRPYTED_MAIL_VALUE = "by {0} {1} at {2} using PGP encryption with {3}";

	/**
	 * Cipher id that overrides negotiation in getSymmetricKeyAlgorithm; -1 means nothing is
	 * forced, and any other value is returned as is.
	 */
	private int forceSymmetricKeyAlgorithm = -1;

	/**
	 * @param session   The mail session.
	 */
	public PgpMailEncryptor(final Session session) {
		super(session);
	}

	/**
	 * Encrypt the given {@link MimeMessage} with the given public key.
	 *
	 * @param msg The {@link MimeMessage} to encrypt.
	 * @param publicKey The	{@link PgpEncryptionKey} for the receiver of the email.
	 * @throws MessagingException if something goes wrong.
	 * @throws IOException        if something goes wrong.
	 */
	@Override
	protected void encrypt(final MimeMessage msg, final PgpEncryptionKey publicKey) throws IOException, MessagingException {
		final PGPPublicKey encryptionKey = publicKey.getKey();
		log.debug("Encrypting email with public key: {}", PgpUtil.getPrettyId(encryptionKey));

		if (log.isTraceEnabled()) {
			final ByteArrayOutputStream debugBaos = new ByteArrayOutputStream();
			msg.writeTo(debugBaos);
			log.trace("Original email:\n{}\n", debugBaos.toString());
		}

		// The cipher is resolved first because both the header text and the encryption itself use
		// it.
		final int encryptionAlgorithm = getSymmetricKeyAlgorithm(publicKey);
		final String xencryptedMailValue = getXencryptedMailValue(encryptionAlgorithm);
		// The header is added before serializing, so it is inside the encrypted copy and also
		// stays on the outer message, whose headers wrapIntoMessage keeps. The fold offset counts
		// the header name plus colon and space.
		msg.addHeader("X-Encrypted", MimeUtility.fold("X-Encrypted".length() + 2, xencryptedMailValue));

		final byte[] encryptedBytes = encrypt(msg, getUsedKeys(publicKey), encryptionAlgorithm);
		wrapIntoMessage(msg, encryptedBytes);

		if (log.isTraceEnabled()) {
			final ByteArrayOutputStream debugBaos = new ByteArrayOutputStream();
			msg.writeTo(debugBaos);
			log.trace("Final email:\n{}\n", debugBaos.toString());
		}
		log.debug("Encrypting email successfully finished.");
	}

	/**
	 * Returns the forced id if one is set. With no usable sender key it returns the recipient
	 * key's own algorithm; otherwise it returns the first recipient preference that the sender
	 * also lists and PgpUtil supports. Recipient order wins: for recipient [A, B, C] and sender
	 * [C, B], B is tried before C, and if B is unsupported it is warned about and C is returned.
	 */
	protected int getSymmetricKeyAlgorithm(final PgpEncryptionKey publicKey) {
		if (getForceSymmetricKeyAlgorithm() != -1) {
			log.debug("Forced symmetric key algorithm: {}", PgpUtil.getSymmetricCipherName(getForceSymmetricKeyAlgorithm()));
			return getForceSymmetricKeyAlgorithm();
		}

		if (!addSenderEncryption()) {
			log.debug("No sender key present. Using prefered symmetric key algorithm of sender: {}",
					PgpUtil.getSymmetricCipherName(publicKey.getSymmetricKeyAlgorithm()));
			return publicKey.getSymmetricKeyAlgorithm();
		}

		// Reached only when addSenderEncryption is true, so getSenderKey().get() has a value here.
		final int[] recipientAlgos = PgpUtil
				.getPreferredSymmetricKeyAlgorithms(publicKey.getKeyRing());
		final int[] senderAlgos = PgpUtil
				.getPreferredSymmetricKeyAlgorithms(getSenderKey().get().getKeyRing());
		for (final int recAlgo : recipientAlgos) {
			for (final int senderAlgo : senderAlgos) {
				if (recAlgo == senderAlgo) {
					if (PgpUtil.isSupportedSymmetricKeyAlgorithm(recAlgo)) {
						log.debug("Found shared algorithm: {} ({})", PgpUtil.getSymmetricCipherName(recAlgo), recAlgo);
						return recAlgo;
					} else {
						log.warn("Symmetric key algorithm {} for key {} is not supported.",
								PgpUtil.getSymmetricCipherName(recAlgo),
								PgpUtil.getPrettyId(publicKey.getKey()));
					}
				}
			}
		}

		// Reached when the rings share no id, or every shared id is unsupported.
		log.info("No supported algorithm shared between recipient and sender key. Using fallback of AES 128.");
		log.debug("Recipient/Sender Algorithms: {}/{}", Arrays.toString(recipientAlgos), Arrays.toString(senderAlgos));
		// OpenPGP symmetric algorithm id of AES 128
		return 7;
	}

	/**
	 * Serializes the full message, headers included, and rethrows any PGPException as a
	 * MessagingException so callers see one mail error type.
	 */
	private byte[] encrypt(final MimeMessage msg, final PGPPublicKey[] encryptionKeys, final int encryptionAlgorithm) throws IOException, MessagingException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		msg.writeTo(baos);

		byte[] encryptedBytes;
		try {
			encryptedBytes = PgpUtil.encrypt(baos.toByteArray(), encryptionKeys, encryptionAlgorithm, true, true);
		} catch (final PGPException e) {
			throw new MessagingException(e.getLocalizedMessage(), e);
		}
		return encryptedBytes;
	}

	/**
	 * The recipient key always comes first. The sender key is appended only under the same
	 * condition used for cipher choice, so a sender whose preferences shaped the cipher can also
	 * decrypt.
	 */
	protected PGPPublicKey[] getUsedKeys(final PgpEncryptionKey publicKey) {
		if (addSenderEncryption()) {
			return new PGPPublicKey[] {
					publicKey.getKey(),
					getSenderKey().get().getKey()
			};
		} else {
			return new PGPPublicKey[] {
					publicKey.getKey()
			};
		}
	}

	private boolean addSenderEncryption() {
		return getSenderKey().isPresent() && getSenderKey().get().isValid();
	}

	/**
	 * Replaces the body with two parts in fixed order, the version part and then the ciphertext
	 * part, as PGP/MIME expects. saveChanges then updates headers such as Content-Type to match
	 * the new multipart/encrypted content.
	 */
	private void wrapIntoMessage(final MimeMessage msg, final byte[] encryptedBytes) throws IOException, MessagingException {
		final MimeBodyPart partVersion = new MimeBodyPart();
		final DataSource dsVersion = new ByteArrayDataSource("Version: 1\n",
				"application/pgp-encrypted");
		partVersion.setDataHandler(new DataHandler(dsVersion));
		partVersion.setDescription("PGP/MIME version identification");

		final MimeBodyPart partEncrypted = new MimeBodyPart();
		final DataSource dsEncrypted = new ByteArrayDataSource(encryptedBytes, "application/octet-stream");
		partEncrypted.setDataHandler(new DataHandler(dsEncrypted));
		partEncrypted.setDisposition("inline; filename=\"encrypted.asc\"");
		partEncrypted.setDescription("OpenPGP encrypted message");

		final MimeMultipart multipart = new MimeMultipart("encrypted;\n\tprotocol=\"application/pgp-encrypted\"");

		multipart.addBodyPart(partVersion);
		multipart.addBodyPart(partEncrypted);

		msg.setContent(multipart);
		msg.saveChanges();
	}

	/**
	 * Fills the pattern's four slots with product, version and host from getProductInfo plus the
	 * readable cipher name.
	 */
	protected String getXencryptedMailValue(final int encryptionAlgorithm) {
		return MessageFormat.format(XENCRPYTED_MAIL_VALUE, getProductInfo().getProduct(), getProductInfo().getVersion(), getProductInfo().getHost(), PgpUtil.getSymmetricCipherName(encryptionAlgorithm));
	}

	public int getForceSymmetricKeyAlgorithm() {
		return forceSymmetricKeyAlgorithm;
	}

	public void setForceSymmetricKeyAlgorithm(final int forceSymmetricKeyAlgorithm) {
		this.forceSymmetricKeyAlgorithm = forceSymmetricKeyAlgorithm;
	}
}
