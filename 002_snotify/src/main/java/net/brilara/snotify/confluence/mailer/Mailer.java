/*
 * Builds the per-recipient messages for one outgoing mail, encrypting each copy with S/MIME or PGP
 * according to a configured priority and handling recipients without a usable key by a configured
 * failure behavior. getMessages drives the work: for each address it calls getEncryptedMessage,
 * which calls getEncryptedSmimeMessage or getEncryptedPgpMessage; each of these builds an
 * encryptor, reads its key validity and only then encrypts. The settings are read lazily through
 * protected load hooks and cached in fields after the first read, so a subclass overrides the
 * hooks to supply real configuration.
 */
package net.brilara.snotify.confluence.mailer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import net.brilara.snotify.confluence.mailer.enums.EncryptionFailureBehaviorOption;
import net.brilara.snotify.confluence.mailer.enums.EncryptionTypePriorityOption;
import net.brilara.snotify.confluence.mailer.security.PgpMailEncryptor;
import net.brilara.snotify.confluence.mailer.security.SmimeMailEncryptor;
import net.brilara.snotify.confluence.mailer.security.key.EKeyValidity;
import net.brilara.snotify.confluence.mailer.util.MessageUtil;
import net.brilara.snotify.confluence.mailer.util.SecurityUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mailer {

	/**
	 * Result of one encryption attempt: message is set only when validity is VALID and stays null
	 * otherwise.
	 */
	private static final class EncryptionData {
		public MimeMessage message;
		public EKeyValidity validity;
	}

	public static final String UTF8 = "UTF-8";
	public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

	public static final String XENCRPYTED_MAIL_PROPERTY = "X-Encrypted";
	private static final Logger log = LoggerFactory.getLogger(Mailer.class);

	private Provider provider;
	private String hostName;
	private EncryptionTypePriorityOption typePriority;
	private EncryptionFailureBehaviorOption failureBehavior;
	/**
	 * Boxed so that null means not yet loaded; the matching getter fills it once from its load
	 * hook.
	 */
	private Boolean disabled;
	private Boolean frozen;

	/**
	 * Returns one entry per recipient that should receive something, so the array can be shorter
	 * than addresses. Example with BLOCK and two addresses, one VALID and one NOT_FOUND: only the
	 * first is returned, with its encrypted message. With REPORT the second gets a missing-key
	 * notice instead, and with ALLOW it gets the original unencrypted message.
	 */
	public MessageAndAddress[] getMessages(final Session session, final Message message, final Address[] addresses) {
		if (isDisabled()) {
			log.info("S/Notify is disabled. Emails will not be encrypted.");
			// Disabled mode pairs every address with the same unmodified message and skips all key
			// lookups.
			final MessageAndAddress[] result = new MessageAndAddress[addresses.length];
			for (int i = 0; i < result.length; i++) {
				result[i] = new MessageAndAddress(message, addresses[i]);
			}
			return result;
		}

		// Keeps the licensing error to one log line per call rather than one per address.
		boolean licenseErrorReported = false;
		final List<MessageAndAddress> result = new ArrayList<>();
		for (final Address address : addresses) {
			// Starts with the original message, so any non-VALID path, including an exception,
			// leaves the unencrypted mail in place for the ALLOW case.
			MessageAndAddress messageAndAddress = new MessageAndAddress();
			messageAndAddress.address = address;
			messageAndAddress.message = message;

			EKeyValidity validity;
			EncryptionData data;
			if (isFrozen()) {
				if (!licenseErrorReported) {
					log.error("Could not encrypt email due to licensing error in S/Notify. Handling unencrypted email as: " + getFailureBehavior());
					licenseErrorReported = true;
				}
				validity = EKeyValidity.ERROR;
			} else if (message instanceof MimeMessage) {
				try {
					log.debug("Starting email encryption to address: {}", address);
					data = getEncryptedMessage(session, (MimeMessage) message, address);
					validity = data.validity;
					log.debug("Validity of encryption: {}", validity);
					if (validity == EKeyValidity.VALID) {
						messageAndAddress.message = data.message;
					} else {
						if (getFailureBehavior() != EncryptionFailureBehaviorOption.ALLOW) {
							log.warn("Could not encrypt email for: {}", address);
						}
					}
				} catch (Exception e) {
					// A failure here marks only this address as ERROR; the loop goes on with the
					// next one.
					log.error("Error encrypting email for address " + address + ": " + e.getMessage(), e);
					validity = EKeyValidity.ERROR;
				}
			} else {
				log.error("Can't encrypt email, because it is not a MIME Email but: " + message.getClass().getCanonicalName());
				validity = EKeyValidity.ERROR;
			}

			// ALLOW sends the message whatever the validity; under REPORT or BLOCK a non-VALID
			// address never receives the original mail.
			if (validity != EKeyValidity.VALID && getFailureBehavior() != EncryptionFailureBehaviorOption.ALLOW) {
				if (getFailureBehavior() == EncryptionFailureBehaviorOption.REPORT) {
					try {
						// ERROR yields an internal-error notice, while INVALID and NOT_FOUND yield
						// a missing-key notice.
						if (validity == EKeyValidity.ERROR) {
							messageAndAddress.message = MessageUtil.createInternalErrorInfoMail(message, session);
						} else {
							messageAndAddress.message = MessageUtil.createMissingKeyInfoMail(message, session);
						}
						result.add(messageAndAddress);
					} catch (final MessagingException e) {
						log.error("Error creating info email for email address " + address + ": " + e.getMessage(), e);
					}
				}
			} else {
				result.add(messageAndAddress);
			}
		}
		return result.toArray(new MessageAndAddress[result.size()]);
	}

	/**
	 * The ONLY options try one method. The PREFERED options fall back to the other method only
	 * when the first key is not VALID, and they keep the first result if the fallback is not VALID
	 * either. Example with SMIME_PREFERED: S/MIME NOT_FOUND and PGP VALID gives the PGP message,
	 * while S/MIME NOT_FOUND and PGP ERROR gives NOT_FOUND with no message.
	 */
	protected EncryptionData getEncryptedMessage(Session session, MimeMessage orgMsg, Address address) throws Exception {
		EncryptionData data = null;
		log.debug("Using type priority for encryption: {}", getTypePriority());
		switch (getTypePriority()) {
		case PGP_ONLY:
			data = getEncryptedPgpMessage(session, orgMsg, address);
			break;
		case PGP_PREFERED:
			data = getEncryptedPgpMessage(session, orgMsg, address);
			if (data.validity != EKeyValidity.VALID) {
				EncryptionData alternateData = getEncryptedSmimeMessage(session, orgMsg, address);
				if (alternateData.validity == EKeyValidity.VALID) {
					data = alternateData;
				}
			}
			break;
		case SMIME_ONLY:
			data = getEncryptedSmimeMessage(session, orgMsg, address);
			break;
		case SMIME_PREFERED:
			data = getEncryptedSmimeMessage(session, orgMsg, address);
			if (data.validity != EKeyValidity.VALID) {
				EncryptionData alternateData = getEncryptedPgpMessage(session, orgMsg, address);
				if (alternateData.validity == EKeyValidity.VALID) {
					data = alternateData;
				}
			}
			break;
		default:
			throw new IllegalStateException("The given type priority (" + getTypePriority() + ") is not yet implemented.");
		}
		return data;
	}

	/**
	 * Reading the validity first triggers the encryptor's lazy key load; encryption runs only for
	 * a VALID key, since getEncryptedMessage throws otherwise.
	 */
	private EncryptionData getEncryptedSmimeMessage(Session session, MimeMessage orgMsg, Address address) throws MessagingException, IOException {
		EncryptionData data = new EncryptionData();
		SmimeMailEncryptor encryption = getSmimeEncryptor(session, orgMsg, address);
		data.validity = encryption.getPublicKey().getKeyValidity();
		if (data.validity == EKeyValidity.VALID) {
			data.message = encryption.getEncryptedMessage();
		}
		return data;
	}

	/**
	 * Protected so a subclass can supply its own encryptor; the host name set here replaces the
	 * one the encryptor was constructed with.
	 */
	protected SmimeMailEncryptor getSmimeEncryptor(Session session, MimeMessage orgMsg, Address address) {
		SmimeMailEncryptor encryptor = new SmimeMailEncryptor(session, orgMsg, address);
		encryptor.setHostName(getHostName());
		return encryptor;
	}

	private EncryptionData getEncryptedPgpMessage(Session session, MimeMessage orgMsg, Address address) throws IOException, MessagingException {
		EncryptionData data = new EncryptionData();
		PgpMailEncryptor encryption = getPgpEncryptor(session, orgMsg, address);
		data.validity = encryption.getPublicKey().getKeyValidity();
		if (data.validity == EKeyValidity.VALID) {
			data.message = encryption.getEncryptedMessage();
		}
		return data;
	}

	protected PgpMailEncryptor getPgpEncryptor(Session session, MimeMessage orgMsg, Address address) {
		PgpMailEncryptor encryptor = new PgpMailEncryptor(session, orgMsg, address);
		encryptor.setHostName(getHostName());
		return encryptor;
	}

	public boolean isDisabled() {
		if(disabled == null) {
			disabled = loadDisabled();
		}
		return disabled;
	}

	protected boolean loadDisabled() {
		return false;
	}

	public boolean isFrozen() {
		if (frozen == null) {
			frozen = loadFrozen();
		}
		return frozen;
	}

	/**
	 * Default hook: not frozen. When frozen, getMessages marks every address as ERROR without
	 * trying to encrypt.
	 */
	protected boolean loadFrozen() {
		return false;
	}

	public EncryptionTypePriorityOption getTypePriority() {
		if(typePriority == null) {
			typePriority = loadTypePriority();
		}
		return typePriority;
	}

	protected EncryptionTypePriorityOption loadTypePriority() {
		return EncryptionTypePriorityOption.SMIME_PREFERED;
	}

	public EncryptionFailureBehaviorOption getFailureBehavior() {
		if(failureBehavior == null) {
			failureBehavior = loadFailureBehavior();
		}
		return failureBehavior;
	}

	/**
	 * Default hook: ALLOW, so mail goes out unencrypted when no usable key exists.
	 */
	protected EncryptionFailureBehaviorOption loadFailureBehavior() {
		return EncryptionFailureBehaviorOption.ALLOW;
	}

	public Provider getProvider() {
		if(provider == null) {
			provider = loadProvider();
		}
		return provider;
	}

	protected Provider loadProvider() {
		return SecurityUtil.getProvider();
	}

	public String getHostName() {
		if(hostName == null) {
			hostName = loadHostName();
		}
		return hostName;
	}

	/**
	 * Tries the local host lookup first, then the COMPUTERNAME and HOSTNAME environment variables,
	 * and ends with the literal "<Unknown>". An empty name from the lookup falls through to the
	 * environment, but an empty environment value is returned as it is.
	 */
	protected String loadHostName() {
		try {
			String result = InetAddress.getLocalHost().getHostName();
			if (result != null && !result.isEmpty()) {
				return result;
			}
		} catch (final UnknownHostException e) {
			log.debug("Could not retrieve host name.", e);
		}
		try {
			// try environment properties.
			String host = System.getenv("COMPUTERNAME");
			if (host != null) {
				return host;
			}
			host = System.getenv("HOSTNAME");
			if (host == null) {
				return "<Unknown>";
			}
			return host;
		} catch (final SecurityException e) {
			log.debug("Could not retrieve host name from environment properties.", e);
		}
		return "<Unknown>";
	}

}
