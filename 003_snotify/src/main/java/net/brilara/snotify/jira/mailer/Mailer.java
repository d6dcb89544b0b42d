package net.brilara.snotify.jira.mailer;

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
import javax.mail.internet.MimeMessage;

import net.brilara.snotify.jira.mailer.enums.EncryptionFailureBehaviorOption;
import net.brilara.snotify.jira.mailer.enums.EncryptionTypePriorityOption;
import net.brilara.snotify.jira.mailer.security.PgpMailEncryptor;
import net.brilara.snotify.jira.mailer.security.SmimeMailEncryptor;
import net.brilara.snotify.jira.mailer.security.key.EKeyValidity;
import net.brilara.snotify.jira.mailer.util.MessageUtil;
import net.brilara.snotify.jira.mailer.util.SecurityUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs all S/MIME or PGP related tasks required for plugin functionality.
 */
public class Mailer {
	public static final String UTF8 = "UTF-8";

	/**
	 * Data holder for the (possibly encrypted) message and the validity of the key used
	 */
	private static final class EncryptionData {
		public MimeMessage message;
		public EKeyValidity validity;
	}

	/** Explicitly use UTF8 encoding wherever needed: {@link StandardCharsets#UTF_8} */
	public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

	/** Name of the X-Encrypted mail header property */
	public static final String XENCRPYTED_MAIL_PROPERTY = "X-Encrypted";
	private static final Logger log = LoggerFactory.getLogger(Mailer.class);

	private Provider provider;
	private String hostName;
	private EncryptionTypePriorityOption typePriority;
	private EncryptionFailureBehaviorOption failureBehavior;
	private Boolean disabled;
	private Boolean frozen;

	/**
	 * Returns one entry per address that should get mail, so the array can be shorter than the
	 * addresses. A VALID key gets the encrypted copy. Under ALLOW the original is sent. Under
	 * REPORT an info mail is sent. Under BLOCK nothing is sent for that address.
	 */
	public MessageAndAddress[] getMessages(final Message message, final Address[] addresses) {
		MessageAndAddress[] result;
		if (isDisabled()) {
			log.info("S/Notify is disabled. Emails will not be encrypted.");
			/*
			 * If disabled, send the unchanged message to all addresses.
			 */
			result = new MessageAndAddress[addresses.length];
			for (int i = 0; i < result.length; i++) {
				result[i] = new MessageAndAddress(message, addresses[i]);
			}
		} else {
			// The licensing error is logged only once per call, not once per address.
			boolean licenseErrorReported = false;
			// Addresses for which it was possible to generate a result (= mail) to return
			List<MessageAndAddress> listResult = new ArrayList<>();
			for (Address address : addresses) {
				EKeyValidity keyValidity;
				MessageAndAddress messageAndAddress = new MessageAndAddress();
				messageAndAddress.address = address;
				messageAndAddress.message = message;
				// A frozen state counts as ERROR for every address, so the configured failure
				// behavior still decides what is sent.
				if (isFrozen()) {
					if (!licenseErrorReported) {
						log.error("Could not encrypt email due to licensing error in S/Notify. Handling unencrypted email as: "
								+ getFailureBehavior());
						licenseErrorReported = true;
					}
					keyValidity = EKeyValidity.ERROR;
				} else if (message instanceof MimeMessage) {
					try {
						log.debug("Starting email encryption to address: {}", address);
						EncryptionData data = getEncryptedMessage((MimeMessage) message, address);
						keyValidity = data.validity;
						log.debug("Validity of encryption: {}", keyValidity);

						// The message is replaced only for a VALID key; otherwise the entry keeps
						// the original message, which is what ALLOW sends.
						if (keyValidity == EKeyValidity.VALID) {
							messageAndAddress.message = data.message;
						} else if (getFailureBehavior() != EncryptionFailureBehaviorOption.ALLOW) {
							log.warn("Could not encrypt email for: {}", address);
						}
					} catch (Exception e) {
						// Any exception stays scoped to this address: it becomes ERROR and the
						// loop goes on with the next address.
						log.error("Error encrypting email for address " + address + ": " + e.getMessage(), e);
						keyValidity = EKeyValidity.ERROR;
					}
				} else {
					log.error("Can't encrypt email, because it is not a MIME Email but: "
							+ message.getClass().getCanonicalName());
					keyValidity = EKeyValidity.ERROR;
				}
				/*
				 * Either get report emails or original email if key is valid or report errors, otherwise ensure no email
				 * at all is sent for this address
				 */
				if (keyValidity != EKeyValidity.VALID
						&& getFailureBehavior() != EncryptionFailureBehaviorOption.ALLOW) {
					// ERROR gets the internal error mail; INVALID or NOT_FOUND get the missing key
					// mail. Under BLOCK the address is simply never added.
					if (getFailureBehavior() == EncryptionFailureBehaviorOption.REPORT) {
						try {
							if (keyValidity == EKeyValidity.ERROR) {
								messageAndAddress.message = MessageUtil.createInternalErrorInfoMail(message);
							} else {
								messageAndAddress.message = MessageUtil.createMissingKeyInfoMail(message);
							}
							// If the info mail cannot be built, this address receives no mail at
							// all.
							listResult.add(messageAndAddress);
						} catch (MessagingException e) {
							log.error("Error creating info email for email address " + address + ": " + e.getMessage(),
									e);
						}
					}
				} else {
					listResult.add(messageAndAddress);
				}
			}
			result = listResult.toArray(new MessageAndAddress[listResult.size()]);
		}
		return result;
	}

	/**
	 *
	 * @param orgMsg
	 *            The original JavaMail MimeMessage.
	 *
	 * @return A S/MIME or PGP encrypted mail message for given email if possible per configuration (recipient/type).
	 *         Must never be null
	 */
	protected EncryptionData getEncryptedMessage(final MimeMessage orgMsg, final Address address) throws Exception {
		// Every handled branch assigns data, so a normal return is never null.
		EncryptionData data = null;

		log.debug("Using type priority for encryption: {}", getTypePriority());

		switch (getTypePriority()) {
		case PGP_ONLY:
			data = getEncryptedPgpMessage(orgMsg, address);
			break;
		case PGP_PREFERED:
			// Fall back to S/MIME if no valid PGP key is available
			data = getEncryptedPgpMessage(orgMsg, address);
			// The fallback result is taken only if it is VALID. Otherwise the primary validity is
			// kept, e.g. PGP NOT_FOUND with S/MIME ERROR still reports NOT_FOUND.
			if (data.validity != EKeyValidity.VALID) {
				EncryptionData alternateData = getEncryptedSmimeMessage(orgMsg, address);
				if (alternateData.validity == EKeyValidity.VALID) {
					data = alternateData;
				}
			}
			break;
		case SMIME_ONLY:
			data = getEncryptedSmimeMessage(orgMsg, address);
			break;
		case SMIME_PREFERED:
			// Fall back to PGP if no valid S/MIME key is available
			data = getEncryptedSmimeMessage(orgMsg, address);
			if (data.validity != EKeyValidity.VALID) {
				EncryptionData alternateData = getEncryptedPgpMessage(orgMsg, address);
				if (alternateData.validity == EKeyValidity.VALID) {
					data = alternateData;
				}
			}
			break;
		default:
			throw new IllegalStateException(
					"The given type priority (" + getTypePriority() + ") is not yet implemented.");
		}
		return data;
	}

	private EncryptionData getEncryptedSmimeMessage(final MimeMessage orgMsg, final Address address)
			throws MessagingException, IOException {
		EncryptionData data = new EncryptionData();
		SmimeMailEncryptor encryption = getSmimeEncryptor(orgMsg, address);

		// Validity is read first, and encryption runs only for VALID, because getEncryptedMessage
		// throws for any other validity.
		data.validity = encryption.getPublicKey().getKeyValidity();
		if (data.validity == EKeyValidity.VALID) {
			data.message = encryption.getEncryptedMessage();
		}
		return data;
	}

	protected SmimeMailEncryptor getSmimeEncryptor(final MimeMessage orgMsg, final Address address) {
		SmimeMailEncryptor encryptor = new SmimeMailEncryptor(orgMsg, address);
		encryptor.setHostName(getHostName());
		return encryptor;
	}

	private EncryptionData getEncryptedPgpMessage(final MimeMessage orgMsg, final Address address)
			throws IOException, MessagingException {
		EncryptionData data = new EncryptionData();
		PgpMailEncryptor encryption = getPgpEncryptor(orgMsg, address);

		data.validity = encryption.getPublicKey().getKeyValidity();
		if (data.validity == EKeyValidity.VALID) {
			data.message = encryption.getEncryptedMessage();
		}
		return data;
	}

	protected PgpMailEncryptor getPgpEncryptor(final MimeMessage orgMsg, final Address address) {
		PgpMailEncryptor encryptor = new PgpMailEncryptor(orgMsg, address);
		encryptor.setHostName(getHostName());
		return encryptor;
	}

	/**
	 * Each setting is loaded once per instance and then cached; subclasses override the load
	 * methods to supply configuration.
	 */
	public boolean isDisabled() {
		if (disabled == null) {
			disabled = loadDisabled();
		}
		return disabled;
	}

	/**
	 * @return whether S/Notify encryption functionality is disabled. Default is <code>false</code>
	 */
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
	 * @return whether or not S/Notify is only allowed to send unencrypted emails
	 */
	protected boolean loadFrozen() {
		return false;
	}

	public EncryptionTypePriorityOption getTypePriority() {
		if (typePriority == null) {
			typePriority = loadTypePriority();
		}
		return typePriority;
	}

	/**
	 * @return the {@link EncryptionTypePriorityOption} based on general configuration. Default is
	 *         {@link EncryptionTypePriorityOption#SMIME_PREFERED}.
	 */
	protected EncryptionTypePriorityOption loadTypePriority() {
		return EncryptionTypePriorityOption.SMIME_PREFERED;
	}

	public EncryptionFailureBehaviorOption getFailureBehavior() {
		if (failureBehavior == null) {
			failureBehavior = loadFailureBehavior();
		}
		return failureBehavior;
	}

	/**
	 * @return configured behavior, e.g. ALLOW, REPORT, BLOCK
	 */
	protected EncryptionFailureBehaviorOption loadFailureBehavior() {
		return EncryptionFailureBehaviorOption.ALLOW;
	}

	public Provider getProvider() {
		if (provider == null) {
			provider = loadProvider();
		}
		return provider;
	}

	protected Provider loadProvider() {
		return SecurityUtil.getProvider();
	}

	public String getHostName() {
		if (hostName == null) {
			hostName = loadHostName();
		}
		return hostName;
	}

	/**
	 * @return the name of the machine this JIRA server is running on
	 */
	protected String loadHostName() {
		// try to get host name first
		try {
			// Lookup order is the local host name, then the COMPUTERNAME variable, then HOSTNAME,
			// and finally "<Unknown>".
			String result = InetAddress.getLocalHost().getHostName();
			if (result != null && !result.isEmpty()) {
				return result;
			}
		} catch (UnknownHostException e) {
			log.debug("Could not retrieve host name.", e);
		}

		// if not possible, try to get it from environment properties
		try {
			String host = System.getenv("COMPUTERNAME");
			// Unlike the host name lookup above, an empty COMPUTERNAME value is returned as it is.
			if (host != null) {
				return host;
			}
			host = System.getenv("HOSTNAME");
			if (host == null) {
				return "<Unknown>";
			}
			return host;
		} catch (SecurityException e) {
			log.debug("Could not retrieve host name from environment properties.", e);
			return "<Unknown>";
		}
	}
}
