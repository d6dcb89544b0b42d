/*
 * Encrypts an outgoing mail with S/MIME for one recipient and provides the certificate lookup that
 * comes before encryption. Recipient certificates come from a per-user property, written by
 * storePublicKey and read back by getUserPublicKey, or from the loaders built by getKeyLoaders: an
 * LDAP loader supplied by a subclass and, when a key store has been set, a key-store loader.
 * encrypt copies the original message's headers into a new message, wraps a copy of the original
 * in an enveloped S/MIME part for the certificate from getPublicKey, and adds an X-Encrypted
 * header naming the host and the cipher. Subclasses provide the application and user property
 * stores and the LDAP loader.
 */
package net.brilara.snotify.atlassian.mailer.encryptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import net.brilara.snotify.atlassian.common.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.enums.EncryptionKeySource;
import net.brilara.snotify.atlassian.common.security.key.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.key.SnotifySmimeKey;
import net.brilara.snotify.atlassian.common.util.CertUtil;
import net.brilara.snotify.atlassian.mailer.SnotifyMimeMessage;
import net.brilara.snotify.atlassian.mailer.keysource.IKeyLoader;
import net.brilara.snotify.atlassian.mailer.keysource.smime.SmimeKeyStoreLoader;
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

/**
 * Abstract base class for encrypting emails with S/MIME.
 * 
 */
public abstract class ASmimeMailEncryptor extends AMailEncryptor<SnotifySmimeKey> {

	private static final Logger log = LoggerFactory.getLogger(ASmimeMailEncryptor.class);

	/**
	 * MessageFormat pattern filled by getXencryptedMailValue: {0} is the host name and {1} is the
	 * cipher name chosen in encrypt.
	 */
	private static final String XENCRPYTED_MAIL_VALUE =
			"by S/Notify at {0} using S/MIME encryption with {1}";

	/**
	 * Optional. It stays null until setKeyStore is called, and while it is null
	 * createKeyStoreLoader returns null, so no key-store lookup is offered.
	 */
	private KeyStore keyStore;

	public ASmimeMailEncryptor(Session session, MimeMessage message, Address address) {
		super(session, message, address);
	}

	/**
	 * Builds a key with no certificate that only carries a lookup outcome, such as NOT_FOUND or
	 * ERROR, and the source it came from.
	 */
	@Override
	protected SnotifySmimeKey getValidityKey(EKeyValidity validity, EncryptionKeySource keySource) {
		return new SnotifySmimeKey(validity, keySource);
	}

	/**
	 * Returns a new message and leaves the original unchanged, since the original is only read
	 * through a copy. Failures from the crypto library are rethrown as MessagingException with the
	 * cause kept.
	 */
	@Override
	protected MimeMessage encrypt() throws IOException, MessagingException {
		// Get certificate
		log.debug("Encrypting email to \"{}\" with certificate: {}", getAddress(),
				getPublicKey().getEncryptionKey());

		// The whole message is rendered only when trace logging is on, because writeTo serialises
		// every part.
		if (log.isTraceEnabled()) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			getMessage().writeTo(baos);
			log.trace("Original email:\n{}\n", baos.toString());
		}

		// Get content
		SnotifyMimeMessage copyMsg = new SnotifyMimeMessage(getMessage());
		copyMsg.getContent();

		// Create new message
		MimeMessage msg = new SnotifyMimeMessage(getSession());

		// Copy headers
		@SuppressWarnings("unchecked")
		Enumeration<String> copyHeaders = copyMsg.getAllHeaderLines();
		// Headers are copied first, and the later setContent replaces the copied content headers
		// with those of the encrypted part.
		while (copyHeaders.hasMoreElements()) {
			msg.addHeaderLine(copyHeaders.nextElement());
		}

		// Encrypt body
		MimeBodyPart encryptedBody;
		String usedEncryptionAlgorithm;
		try {
			SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();
			// The recipient is identified by the X.509 certificate held in the public key, and the
			// mail is encrypted only for that one certificate.
			KeyTransRecipientInfoGenerator infoGenerator = new BcRSAKeyTransRecipientInfoGenerator(
					new JcaX509CertificateHolder(getPublicKey().getEncryptionKey()));
			gen.addRecipientInfoGenerator(infoGenerator);
			OutputEncryptor encryptor;
			// AES-256 is tried first. Only a CMSException whose message contains "Illegal key
			// size" switches to AES-128, and any other CMSException goes to the outer catch.
			// usedEncryptionAlgorithm records which cipher actually built the encryptor, so the
			// X-Encrypted header names the right one.
			try {
				// First try AES 256 bit encryption
				log.debug("Using AES256_CBC algorithm for encryption.");
				usedEncryptionAlgorithm = "AES256_CBC";
				encryptor = new BcCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build();
			} catch (CMSException e) {
				if (!e.getMessage().contains("Illegal key size")) {
					throw e;
				}
				log.debug(e.getMessage(), e);
				log.warn(
						"\"Java Cryptography Extension (JCE) Unlimited Strength\" is not installed on this machine. AES256_CBC encryption standard can not be used. Using fallback AES128_CBC encryption algorithm.");
				usedEncryptionAlgorithm = "AES128_CBC";
				encryptor = new BcCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build();
			}
			// The copied message as a whole becomes the plaintext, so its own content headers and
			// its body both end up inside the envelope.
			encryptedBody = gen.generate(copyMsg, encryptor);

			if (log.isTraceEnabled()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				encryptedBody.writeTo(baos);
				log.trace("Encrypted body:\n{}\n", baos.toString());
			}

		} catch (SMIMEException | CertificateEncodingException | CMSException e) {
			throw new MessagingException(e.getLocalizedMessage(), e);
		}

		// Copy encrypted content to new message
		msg.setContent(encryptedBody.getContent(), encryptedBody.getContentType());
		msg.addHeader("X-Encrypted", getXencryptedMailValue(usedEncryptionAlgorithm));

		// Save changes
		msg.saveChanges();

		if (log.isTraceEnabled()) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			msg.writeTo(baos);
			log.trace("Final email:\n{}\n", baos.toString());
		}
		log.debug("Encrypting email to \"{}\" succesfully finished.", getAddress());

		return msg;
	}

	/**
	 * The LDAP loader comes first, then the key-store loader. A factory that returns null is left
	 * out, so the list can be empty when neither source is configured.
	 */
	@Override
	protected Collection<IKeyLoader<SnotifySmimeKey>> getKeyLoaders() {
		Collection<IKeyLoader<SnotifySmimeKey>> loaders = new ArrayList<>();

		IKeyLoader<SnotifySmimeKey> ldapLoader = createLdapLoader();
		if (ldapLoader != null) {
			loaders.add(ldapLoader);
		}

		IKeyLoader<SnotifySmimeKey> keyStoreLoader = createKeyStoreLoader();
		if (keyStoreLoader != null) {
			loaders.add(keyStoreLoader);
		}

		return loaders;
	}

	/**
	 * Builds the key-store loader for the recipient address string, or returns null when no key
	 * store is set; getKeyLoaders treats null as not configured.
	 */
	protected IKeyLoader<SnotifySmimeKey> createKeyStoreLoader() {
		// Check if key store is initialized
		if (getKeyStore() == null) {
			log.debug("No key store specified. Can't get certificate from key store.");
			return null;
		}

		return new SmimeKeyStoreLoader(getKeyStore(), getAddress().toString());
	}

	protected abstract IKeyLoader<SnotifySmimeKey> createLdapLoader();

	/**
	 * Reads the certificate bytes saved by storePublicKey. Stored bytes that parse give a key with
	 * source USER. Bytes that don't parse give ERROR, and no bytes give NOT_FOUND, both also
	 * tagged USER, so a key object is returned in all three cases.
	 */
	@Override
	protected SnotifySmimeKey getUserPublicKey() {
		// Get certificate stored for user, if there is one
		byte[] cert = getUserProperties()
				.getBytes("net.brilara.snotify.email.smime.cert", getUser());

		if (cert != null) {
			log.debug("Using certificate of user {} for encrypting email to \"{}\".", getUser(),
					getAddress());
			try {
				X509Certificate certificate = CertUtil.createCertificate(cert);
				SnotifySmimeKey key = new SnotifySmimeKey(certificate);
				key.setKeySource(EncryptionKeySource.USER);
				return key;
			} catch (CertificateException e) {
				log.error("Could not parse certificate stored for user: " + getUser(), e);
				return getValidityKey(EKeyValidity.ERROR, EncryptionKeySource.USER);
			}

		} else {
			log.debug("User {} has no public certificate stored.", getUser());
			return getValidityKey(EKeyValidity.NOT_FOUND, EncryptionKeySource.USER);
		}
	}

	/**
	 * Writes the encoded certificate, the current time in milliseconds and the key source under
	 * the same per-user keys that getUserPublicKey and loadEncryptorData read back.
	 */
	@Override
	protected void storePublicKey(SnotifySmimeKey key) throws IOException {
		log.debug("Storing new S/MIME certificate to user properties: {}", key.getEncryptionKey());

		// Store in user config
		getUserProperties().setBytes("net.brilara.snotify.email.smime.cert", key.getEncoded(),
				getUser());
		getUserProperties().setLong("net.brilara.snotify.email.smime.timeStamp",
				System.currentTimeMillis(), getUser());
		getUserProperties().setEnum("net.brilara.snotify.email.smime.keySource", key.getKeySource(),
				getUser());
	}

	@Override
	protected EncryptorData loadEncryptorData() {
		EncryptorData data = new EncryptorData();

		// Load application properties
		data.allowCustomUserKey = getAppProperties().getBoolean(
				"net.brilara.snotify.smime.cert.allowUserOverwrite", true);
		data.expireTimeStamp = getAppProperties()
				.getLong("net.brilara.snotify.mailer.expireKeys.timeStamp");

		// Load user properties
		data.keySource =
				getUserProperties().getEnum("net.brilara.snotify.email.smime.keySource",
						EncryptionKeySource.class, getUser());
		data.timeStamp =
				getUserProperties().getLong("net.brilara.snotify.email.smime.timeStamp", getUser());

		data.isLiteVersion = getAppProperties().getBoolean("net.brilara.snotify.lite.mode");

		return data;
	}

	/**
	 * Example: host name hostA and cipher AES128_CBC give "by S/Notify at hostA using S/MIME
	 * encryption with AES128_CBC".
	 */
	protected String getXencryptedMailValue(String encryptionAlgorithm) {
		return MessageFormat.format(
				XENCRPYTED_MAIL_VALUE,
				getHostName(),
				encryptionAlgorithm);
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	// Abstract methods
	protected abstract ISnotifyAppProperties getAppProperties();

	protected abstract ISnotifyUserProperties getUserProperties();

}
