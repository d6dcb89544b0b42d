/*
 * Turns one recipient's mail into a PGP/MIME message and keeps that recipient's PGP key cached in
 * user properties: the encoded key, key id, store time and source. getUserPublicKey reads these
 * and storePublicKey writes them. loadEncryptorData reads the store time and source back as the
 * values that drive the base class's rules for fetching again. A configured key server is the only
 * loader. encrypt wraps the PgpUtil output in a multipart/encrypted body and copies the original
 * headers. Subclasses supply the app and user property stores.
 */
package net.brilara.snotify.atlassian.mailer.encryptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.brilara.snotify.atlassian.common.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.enums.EncryptionKeySource;
import net.brilara.snotify.atlassian.common.security.key.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.key.SnotifyPgpKey;
import net.brilara.snotify.atlassian.common.util.PgpUtil;
import net.brilara.snotify.atlassian.mailer.SnotifyMimeMessage;
import net.brilara.snotify.atlassian.mailer.keysource.IKeyLoader;
import net.brilara.snotify.atlassian.mailer.keysource.pgp.PgpKeyServerLoader;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class APgpMailEncryptor extends AMailEncryptor<SnotifyPgpKey> {
	private static final Logger log = LoggerFactory.getLogger(APgpMailEncryptor.class);

	/**
	 * Constructs a PGP encryptor with a given session and message
	 *
	 * @param session
	 *            the session to use
	 * @param message
	 *            the message to encrypt
	 * @param address
	 *            the recipient address to encrypt for
	 */
	public APgpMailEncryptor(final Session session, final MimeMessage message, final Address address) {
		super(session, message, address);
	}

	@Override
	protected SnotifyPgpKey getValidityKey(final EKeyValidity validity, final EncryptionKeySource source) {
		return new SnotifyPgpKey(validity, source);
	}

	@Override
	protected MimeMessage encrypt() throws IOException, MessagingException {
		// When reached through getEncryptedMessage, this key has already been checked as VALID.
		PGPPublicKey key = this.getPublicKey().getEncryptionKey();

		log.debug("Encrypting email to \"{}\" with public key: {}", this.getAddress(), Long.toHexString(key.getKeyID()).toUpperCase());
		if (log.isTraceEnabled()) {
			// Writing out the whole original message happens only when trace logging is enabled.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			this.getMessage().writeTo(baos);
			log.trace("Original email:\n{}\n", baos.toString());
		}

		final SnotifyMimeMessage sMsg = new SnotifyMimeMessage(this.getMessage());
		String encrypted;
		try {
			// The PGP output is decoded as US-ASCII text for the body part. A PGPException is
			// rethrown as MessagingException with the cause kept.
			encrypted = new String(PgpUtil.encrypt(sMsg, key), StandardCharsets.US_ASCII);
			log.trace("Encrypted message: {}", encrypted);
		} catch (PGPException e) {
			throw new MessagingException(e.getLocalizedMessage(), e);
		}

		// The parts follow the PGP/MIME layout: first an application/pgp-encrypted control part
		// holding the version line, then the encrypted data as application/octet-stream.
		final MimeBodyPart partVersion = new MimeBodyPart();
		partVersion.setContent("Version: 1\n", "application/pgp-encrypted");

		final MimeBodyPart partEncrypted = new MimeBodyPart();
		partEncrypted.setContent(encrypted, "application/octet-stream");
		partEncrypted.setDisposition("inline");

		// MimeMultipart("encrypted") produces multipart/encrypted with only a boundary parameter;
		// the override appends the protocol parameter that PGP/MIME requires on that type.
		final MimeMultipart multipart = new MimeMultipart("encrypted") {
			@Override
			public synchronized String getContentType() {
				return super.getContentType() + ";\n\tprotocol=\"application/pgp-encrypted\"";
			}
		};
		multipart.addBodyPart(partVersion);
		multipart.addBodyPart(partEncrypted);

		final MimeMessage message = new SnotifyMimeMessage(this.getSession());

		// Every header line of the original is copied, including its Content-Type; saveChanges
		// below updates the content headers from the new multipart.
		@SuppressWarnings("unchecked")
		final Enumeration<String> iter = this.getMessage().getAllHeaderLines();
		while (iter.hasMoreElements()) {
			message.addHeaderLine(iter.nextElement());
		}
		message.addHeader("X-Encrypted", this.getXencryptedMailValue("AES128"));

		message.setContent(multipart);
		message.saveChanges();

		if (log.isTraceEnabled()) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			message.writeTo(baos);
			log.trace("Final email:\n{}\n", baos.toString());
		}

		log.debug("Encrypting email to \"{}\" succesfully finished.", this.getAddress());
		return message;
	}

	@Override
	protected List<IKeyLoader<SnotifyPgpKey>> getKeyLoaders() {
		List<IKeyLoader<SnotifyPgpKey>> returnValue = new ArrayList<IKeyLoader<SnotifyPgpKey>>();
		// Null when no key server location is set, which leaves an empty list, so the base class
		// ends up with a NOT_FOUND key.
		final IKeyLoader<SnotifyPgpKey> keyServerLoader = this.createKeyServerLoader();
		if (keyServerLoader != null) {
			returnValue.add(keyServerLoader);
		}

		return returnValue;
	}

	private IKeyLoader<SnotifyPgpKey> createKeyServerLoader() {
		final String keyServer = this.getAppProperties().getString("net.brilara.snotify.pgp.keyserverLocation");
		if (keyServer == null) {
			log.debug("No key server configured to retrieve PGP public keys from.");
			return null;
		}

		// The server is searched by the recipient address string, URL-encoded unless the tweak
		// flag is set. A missing or negative timeout leaves the loader's own setting unchanged.
		final boolean encodeSearchParam = !this.getAppProperties().getBoolean("net.brilara.snotify.tweak.doNotEncodePgpSearchParam");
		final Long timeout = this.getAppProperties().getLong("net.brilara.snotify.tweak.urlConnectionTimeoutDuringMailing");

		PgpKeyServerLoader returnValue = new PgpKeyServerLoader(keyServer, this.getAddress().toString());
		returnValue.setEncodeSearchParam(encodeSearchParam);
		if (timeout != null && timeout.intValue() >= 0) {
			returnValue.setTimeout(timeout.intValue());
		}
		return returnValue;
	}

	@Override
	protected SnotifyPgpKey getUserPublicKey() {
		// The user counts as having no key if either the key id or the encoded key is missing.
		// Bytes that cannot be parsed give an ERROR key, which makes the base class ask the
		// loaders.
		final Long keyId = this.getUserProperties().getLong("net.brilara.snotify.email.pgp.key.id", this.getUser());
		final byte[] encoded = this.getUserProperties().getBytes("net.brilara.snotify.email.pgp.key", this.getUser());

		if (keyId == null || encoded == null) {
			log.debug("User {} has no public key stored.", this.getUser());
			return this.getValidityKey(EKeyValidity.NOT_FOUND, EncryptionKeySource.USER);
		}

		log.debug("Using public key of user {} for encrypting email to \"{}\".", this.getUser(), this.getAddress());
		try {
			SnotifyPgpKey key = new SnotifyPgpKey(PgpUtil.getPublicCollection(encoded), this.getAddress().toString());
			key.setKeySource(EncryptionKeySource.USER);
			return key;
		} catch (IOException | PGPException e) {
			log.error("Could not load public key of user " + this.getUser() + " because an exception occured.", e);
			return this.getValidityKey(EKeyValidity.ERROR, EncryptionKeySource.USER);
		}
	}

	@Override
	protected void storePublicKey(SnotifyPgpKey key) throws IOException {
		log.debug("Storing new PGP key to user properties: {}", key.getMasterKey());

		// When getEncryptionKey returns null, the stored id is null, and getUserPublicKey will
		// then treat the user as having no key.
		final PGPPublicKey publicKey = key.getEncryptionKey();

		this.getUserProperties().setBytes("net.brilara.snotify.email.pgp.key", key.getEncoded(), this.getUser());
		this.getUserProperties().setLong("net.brilara.snotify.email.pgp.key.id", publicKey == null ? null : Long.valueOf(publicKey.getKeyID()), this.getUser());
		// The current time becomes the timeStamp that loadEncryptorData reads back, which restarts
		// the 12-hour wait for non-valid keys; the source written here becomes keySource.
		this.getUserProperties().setLong("net.brilara.snotify.email.pgp.timeStamp", System.currentTimeMillis(), this.getUser());
		this.getUserProperties().setEnum("net.brilara.snotify.email.pgp.keySource", key.getKeySource(), this.getUser());
	}

	@Override
	protected EncryptorData loadEncryptorData() {
		final EncryptorData returnValue = new EncryptorData();
		// Custom user keys are allowed unless the app property is set to false. The expiry stamp
		// and lite flag apply to the whole app, while the store time and key source are per user.
		returnValue.allowCustomUserKey = this.getAppProperties().getBoolean("net.brilara.snotify.pgp.key.allowUserOverwrite", true);
		returnValue.expireTimeStamp = this.getAppProperties().getLong("net.brilara.snotify.mailer.expireKeys.timeStamp");
		returnValue.keySource = this.getUserProperties().getEnum("net.brilara.snotify.email.pgp.keySource", EncryptionKeySource.class, this.getUser());
		returnValue.timeStamp = this.getUserProperties().getLong("net.brilara.snotify.email.pgp.timeStamp", this.getUser());
		returnValue.isLiteVersion = this.getAppProperties().getBoolean("net.brilara.snotify.lite.mode");
		return returnValue;
	}

	/**
	 * {0} receives the host name and {1} the algorithm name, which encrypt passes as "AES128".
	 */
	private static final String XENCRPYTED_MAIL_VALUE = "by S/Notify at {0} using PGP encryption with {1}";

	protected String getXencryptedMailValue(final String encryptionAlgorithm) {
		return MessageFormat.format(XENCRPYTED_MAIL_VALUE, this.getHostName(), encryptionAlgorithm);
	}

	protected abstract ISnotifyAppProperties getAppProperties();

	protected abstract ISnotifyUserProperties getUserProperties();
}
