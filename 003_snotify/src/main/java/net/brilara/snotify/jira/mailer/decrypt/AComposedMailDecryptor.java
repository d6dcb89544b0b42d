/*
 * Detects whether a MIME message is S/MIME encrypted, PGP encrypted or, optionally, inline or
 * binary-attachment PGP encrypted, and decrypts it with the matching library decryptor. decrypt
 * chooses the format with the same ordered checks as isEncrypted. It then passes the message and a
 * key provider to the generic decrypt helper. Decryptors and key providers are built on first use
 * and cached for the object's lifetime, and subclasses only supply the key providers. A warning
 * flag records, for each decrypt call, whether PGP used a non-preferred algorithm.
 */
package net.brilara.snotify.jira.mailer.decrypt;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;

import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.key.pgp.PgpDecryptionKey;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.mail.IKeyProvider;
import net.brilara.cryptography.mail.ISessionProvider;
import net.brilara.cryptography.mail.decrypt.IMailDecryptor;
import net.brilara.cryptography.mail.decrypt.PgpMailDecryptor;
import net.brilara.cryptography.mail.decrypt.SmimeMailDecryptor;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.version.ProductInformation;
import net.brilara.thirdparty.org.bouncycastle.cms.KeyTransRecipientId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AComposedMailDecryptor
	implements ISessionProvider, IComposedMailDecryptor {
	private static final Logger log =
		LoggerFactory.getLogger(AComposedMailDecryptor.class);

	private final Session session;
	private final ProductInformation info;
	/**
	 * When false, neither inline nor binary-attachment PGP is looked for, and the binary pattern
	 * below is consulted only while this is true.
	 */
	private boolean checkPgpInline;
	/**
	 * Pattern handed to the PGP decryptor as its binary regex; null skips the binary-attachment
	 * check even when inline checking is on.
	 */
	private String checkPgpBinaryAttachment;

	private SmimeMailDecryptor smimeDecryptor;
	private PgpMailDecryptor pgpDecryptor;

	private IKeyProvider<KeyTransRecipientId, SmimeDecryptionKey> smimeKeyProvider;
	private IKeyProvider<Long, PgpDecryptionKey> pgpKeyProvider;

	/**
	 * Reflects only the most recent decrypt call, because decrypt resets it at its start.
	 */
	private boolean warning;

	public AComposedMailDecryptor(Session session, ProductInformation info) {
		this.session = session;
		this.info = info;

		// Fall back to the mail API's class loader when the thread has none
		if (Thread.currentThread().getContextClassLoader() == null) {
			ClassLoader msgClassLoader = Message.class.getClassLoader();
			log.warn("Context class loader of current thread is null. Setting context class loader to class loader of jakarta.mail.Message: {}", msgClassLoader);
			// This changes the calling thread itself and stays in effect after construction, so
			// later code on that thread also sees the mail API's loader.
			Thread.currentThread().setContextClassLoader(msgClassLoader);
		}
	}

	@Override
	public boolean isEncrypted(MimeMessage mail) {
		// Checks run S/MIME first, then PGP, then the inline and binary PGP checks; keep this
		// order identical to decrypt so that a message reported as encrypted is decrypted by the
		// same branch.
		return SmimeMailDecryptor.isMessageEncrypted(mail)
			|| PgpMailDecryptor.isMessageEncrypted(mail)
			|| (isCheckPgpInline()
				&& (PgpMailDecryptor.isMessageEncryptedInline(mail)
					|| (getCheckPgpBinaryAttachment() != null
						&& PgpMailDecryptor.isMessageEncryptedBinary(mail,
							getCheckPgpBinaryAttachment()))));
	}

	@Override
	public void decrypt(MimeMessage msg) throws IOException, MessagingException {
		// Cleared first so that an S/MIME, unencrypted or failing message never keeps the warning
		// left by an earlier call.
		setWarning(false);
		String msgId = MessageUtil.getMessageId(msg);
		if (SmimeMailDecryptor.isMessageEncrypted(msg)) {
			log.debug("Message {} is S/MIME encrypted.", msgId);
			decryptSmime(msg);
		} else if (PgpMailDecryptor.isMessageEncrypted(msg)) {
			log.debug("Message {} is PGP encrypted.", msgId);
			decryptPgp(msg);
		} else if (isCheckPgpInline()
			&& (PgpMailDecryptor.isMessageEncryptedInline(msg)
				|| (getCheckPgpBinaryAttachment() != null
					&& PgpMailDecryptor.isMessageEncryptedBinary(msg,
						getCheckPgpBinaryAttachment())))) {
			log.debug("Message {} is PGP inline encrypted.", msgId);
			// Inline and binary matches reuse the same PGP decryptor, which received the inline
			// flag and the regex when it was created.
			decryptPgp(msg);
		} else {
			log.debug("Message {} is not encrypted.", msgId);
		}
	}

	private void decryptSmime(MimeMessage msg)
		throws IOException, MessagingException {
		decrypt(msg, getSmimeKeyProvider(), getSmimeDecryptor());
	}

	private void decryptPgp(MimeMessage msg)
		throws IOException, MessagingException {
		decrypt(msg, getPgpKeyProvider(), getPgpDecryptor());
		// Set only after a successful decryption; if decryptMessage throws, the flag stays false
		// from the reset in decrypt.
		setWarning(!getPgpDecryptor().isPreferredAlgorithmUsed());
	}

	/**
	 * T is the secret key type and U the key identifier type, which ties each key provider to the
	 * decryptor that looks keys up by that identifier, for example Long for PGP and
	 * KeyTransRecipientId for S/MIME.
	 */
	private <T extends ISecretCryptographyKey<?>, U> void decrypt(
		MimeMessage msg,
		IKeyProvider<U, T> keyProvider,
		IMailDecryptor<T, U> decryptor) throws IOException, MessagingException {
		String msgId = MessageUtil.getMessageId(msg);
		log.info("Decrypting message {}.", msgId);
		decryptor.decryptMessage(msg, keyProvider);
		log.info("Message {} successfully decrypted.", msgId);
	}

	/**
	 * Called lazily on the first PGP decryption; a non-null result is cached and reused for all
	 * later messages.
	 */
	protected abstract IKeyProvider<Long, PgpDecryptionKey> createPgpKeyProvider();

	protected abstract IKeyProvider<KeyTransRecipientId, SmimeDecryptionKey> createSmimeKeyProvider();

	private IKeyProvider<Long, PgpDecryptionKey> getPgpKeyProvider() {
		if (pgpKeyProvider == null) {
			pgpKeyProvider = createPgpKeyProvider();
		}
		return pgpKeyProvider;
	}

	private IKeyProvider<KeyTransRecipientId, SmimeDecryptionKey> getSmimeKeyProvider() {
		if (smimeKeyProvider == null) {
			smimeKeyProvider = createSmimeKeyProvider();
		}
		return smimeKeyProvider;
	}

	private PgpMailDecryptor getPgpDecryptor() {
		if (pgpDecryptor == null) {
			pgpDecryptor = createPgpDecryptor();
		}
		return pgpDecryptor;
	}

	private SmimeMailDecryptor getSmimeDecryptor() {
		if (smimeDecryptor == null) {
			smimeDecryptor = createSmimeDecryptor();
		}
		return smimeDecryptor;
	}

	/**
	 * The inline flag and the binary regex are copied here once, so changing them after the first
	 * PGP decryption alters detection in decrypt but not the settings of this cached decryptor.
	 */
	private PgpMailDecryptor createPgpDecryptor() {
		PgpMailDecryptor decryptor = new PgpMailDecryptor(getSession());
		decryptor.setProductInfo(this.info);
		if (isCheckPgpInline()) {
			decryptor.setCheckInline(true);
			decryptor.setBinaryRegex(getCheckPgpBinaryAttachment());
		}
		return decryptor;
	}

	private SmimeMailDecryptor createSmimeDecryptor() {
		SmimeMailDecryptor decryptor = new SmimeMailDecryptor(getSession());
		decryptor.setProductInfo(this.info);
		return decryptor;
	}

	@Override
	public Session getSession() {
		return this.session;
	}

	public boolean isCheckPgpInline() {
		return checkPgpInline;
	}

	public void setCheckPgpInline(boolean checkPgpInline) {
		this.checkPgpInline = checkPgpInline;
	}

	public String getCheckPgpBinaryAttachment() {
		return checkPgpBinaryAttachment;
	}

	public void setCheckPgpBinaryAttachment(String checkPgpBinaryAttachment) {
		this.checkPgpBinaryAttachment = checkPgpBinaryAttachment;
	}

	@Override
	public boolean isWarning() {
		return warning;
	}

	protected void setWarning(boolean warning) {
		this.warning = warning;
	}
}
