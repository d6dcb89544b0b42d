package net.brilara.snotify.jira.mailer.security;

import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import net.brilara.snotify.jira.mailer.enums.EncryptionKeySource;
import net.brilara.snotify.jira.mailer.security.key.EKeyValidity;
import net.brilara.snotify.jira.mailer.security.key.ISnotifyKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @param <T>
 *            the actual {@link ISnotifyKey} type
 */
public abstract class AbstractMailEncryptor<T extends ISnotifyKey<?>> {
	/**
	 * Twelve hours in milliseconds, 43,200,000. The product is computed in int; it fits here, but
	 * a much longer duration would overflow before widening to long.
	 */
	private static final long EXPIRE_DURATION = 1000 * 60 * 60 * 12;

	/**
	 * Value object only containing properties settings
	 */
	public static class EncryptorPropertiesData {
		/**
		 * Time stamps are epoch milliseconds, comparable with System.currentTimeMillis().
		 */
		public Long expireTimeStamp;
		public Long timeStamp;
		public EncryptionKeySource keySource;
		public boolean allowCustomUserKey;

		@Override
		public String toString() {
			return toString(true);
		}

		public String toString(final boolean userFriendlyDates) {
			if (userFriendlyDates) {
				return "EncryptorPropertiesData [expireRepositoryData="
						+ (expireTimeStamp == null ? null : new Date(expireTimeStamp)) + ", timeStamp="
						+ (timeStamp == null ? null : new Date(timeStamp)) + ", keySource=" + keySource
						+ ", allowCustomUserKey=" + allowCustomUserKey + ", currentTime="
						+ new Date(System.currentTimeMillis()) + "]";
			}
			return "EncryptorPropertiesData [expireRepositoryData=" + expireTimeStamp + ", timeStamp=" + timeStamp
					+ ", keySource=" + keySource + ", allowCustomUserKey=" + allowCustomUserKey + ", currentTime="
					+ System.currentTimeMillis() + "]";
		}
	}

	private static final Logger log = LoggerFactory.getLogger(AbstractMailEncryptor.class);

	/**
	 * The email address a key should be retrieved for and for which a mail will be encrypted. If several JIRA users
	 * are assigned to this address, only the first is used. See {@link AbstractMailEncryptor#user}
	 */
	private final Address address;

	/**
	 * The original email message
	 */
	private final MimeMessage message;

	private ApplicationUser user;

	private String hostName;
	private T publicKey;

	/**
	 * Find a JIRA user by specific email address.
	 *
	 * @param address
	 *            The address to find a JIRA user for
	 * @return (first, maybe randomly selected) {@link ApplicationUser} for email or null if none found. (Note that this
	 *         method will search for multiple associations with the same email address.)
	 */
	private static final ApplicationUser getUserForAddress(final Address address) {
		// The bare email of an internet address, or else the address's string form, is used as the search term.
		String email = address instanceof InternetAddress ? ((InternetAddress) address).getAddress()
				: address.toString();
		UserSearchService service = ComponentAccessor.getComponent(UserSearchService.class);
		Iterator<ApplicationUser> users = service.findUsersByEmail(email).iterator();
		if (users.hasNext()) {
			ApplicationUser user = users.next();
			log.debug("Found user {} for email \"{}\".", user, email);
			// The first user from the search is used. Any remaining users are drained only so the
			// warning can list them all.
			if (users.hasNext()) {
				List<ApplicationUser> logUsers = new ArrayList<>();
				logUsers.add(user);
				while (users.hasNext()) {
					logUsers.add(users.next());
				}
				log.warn("Multiple users found for email {}. First user found used for encryption purposes, but this "
						+ "can be unpredictable: {}", email, logUsers);
			}
			return user;
		}
		log.error("No user found for email: {}", email);
		// A null user makes loadPublicKey return an ERROR key.
		return null;
	}

	/**
	 *
	 * Use this to wrap the original mail to be encrypted and the recipient address.
	 *
	 * @param message
	 *            the original message to encrypt data for
	 * @param address
	 *            the recipient address to encrypt the message for
	 */
	public AbstractMailEncryptor(final MimeMessage message, final Address address) {
		if (message == null) {
			throw new IllegalArgumentException("Message must not be null.");
		}
		if (address == null) {
			throw new IllegalArgumentException("Address must not be null.");
		}
		this.message = message;
		this.address = address;

		// Initial hostname value
		setHostName("<Unknown>");
	}

	/**
	 * Gets an encrypted result mail.
	 *
	 * @return the encrypted (mime) mail message. Throws exceptions in error cases.
	 * @throws IOException
	 *             can occur when the original mail content cannot be accessed or written
	 * @throws MessagingException
	 *             if the key is not valid or the original mail is not valid (no content, no recipient, no sender)
	 */
	public MimeMessage getEncryptedMessage() throws IOException, MessagingException {
		// This check ensures that encrypt() implementations only ever run with a VALID key.
		if (getPublicKey().getKeyValidity() != EKeyValidity.VALID) {
			throw new MessagingException("Can not encrypt message to address " + address
					+ " because of key having validity: " + getPublicKey().getKeyValidity());
		}
		return encrypt();
	}

	/**
	 * @return the actual encrypted message if a valid key is found. Errors are simply thrown
	 * @throws IOException
	 *             Can occur if the actual key is valid, but the mail could not be accessed or written
	 * @throws MessagingException
	 *             Can occur if the actual key is valid, but the mail is not valid (no content, address, or similar)
	 * @see #getPublicKey()
	 * @see ISnotifyKey#getKeyValidity()
	 */
	protected abstract MimeMessage encrypt() throws IOException, MessagingException;

	/**
	 * Gets the public key either from the encryptor configuration of the respective email user, or - if needed - from
	 * the repository. If the key is retrieved from the repository and has no error state, it is stored by using
	 * {@link #storePublicKey(ISnotifyKey)}.
	 *
	 * @return the actual public key to encrypt message with. If none is found, a corresponding {@link ISnotifyKey}
	 *         implementation is returned for which {@link ISnotifyKey#getKeyValidity()} method gives information about
	 *         that
	 */
	protected T loadPublicKey() {
		T publicKey;
		// Without a user, ERROR is returned before any properties or repository are consulted.
		if (getUser() == null) {
			return getValidityKey(EKeyValidity.ERROR);
		}

		boolean isGetRepositoryKey;
		EncryptorPropertiesData data = getPropertiesData();

		log.debug("Used properties for determining validity of key: {}", data);
		if (log.isTraceEnabled()) {
			log.trace("Used properties for determining validity of key (verbose): {}", data.toString(false));
		}

		publicKey = getUserPublicKey();

		switch (publicKey.getKeyValidity()) {
		case VALID:
			/*
			 * User keys are reloaded from the repository only if custom user keys are not allowed. Other keys are
			 * reloaded if the expire time stamp is newer than the key time stamp.
			 */
			if (data.keySource == EncryptionKeySource.USER) {
				// A valid user key is kept only while custom user keys are allowed.
				isGetRepositoryKey = !data.allowCustomUserKey;
			} else {
				// Example: expire 2000 and timestamp 1000 means reload. If the timestamp is null
				// and expire is set, reload too. If expire is null, the key is kept.
				isGetRepositoryKey = data.expireTimeStamp != null
						&& (data.timeStamp == null || data.expireTimeStamp > data.timeStamp);
			}
			log.debug("Does valid key from source {} need to be loaded from repository: {}", data.keySource,
					isGetRepositoryKey);
			break;
		case INVALID:
		case NOT_FOUND:
			// Retry when the key was never checked, is older than twelve hours (timestamp T, now T
			// + 43,200,001), or expire is newer. In the last clause timeStamp is non-null, since a
			// null already short-circuited.
			isGetRepositoryKey = (data.timeStamp == null || System.currentTimeMillis() > data.timeStamp + EXPIRE_DURATION
					|| (data.expireTimeStamp != null && data.expireTimeStamp > data.timeStamp));
			log.debug("Key can't be used. Need to be loaded from repository: {}", isGetRepositoryKey);
			break;
		case ERROR:
			/*
			 * Because of user key having error state, try to find valid key from repository
			 */
			isGetRepositoryKey = true;
			break;
		default:
			log.error("Unknown validity enum value: {}", publicKey.getKeyValidity());
			isGetRepositoryKey = true;
		}
		if (isGetRepositoryKey) {
			publicKey = getRepositoryPublicKey();
			// ERROR keys are not stored, so stored settings are left untouched. A failed store is
			// only logged and the loaded key is still returned.
			if (publicKey.getKeyValidity() != EKeyValidity.ERROR) {
				try {
					storePublicKey(publicKey);
				} catch (IOException e) {
					log.error("Public key could not be stored for user " + getUser() + ". Error message: "
							+ e.getMessage(), e);
				}
			}
		}
		return publicKey;
	}

	/**
	 * @return an {@link ISnotifyKey} object for given user without valid key, carrying the given validity.
	 */
	protected abstract T getValidityKey(EKeyValidity keyValidity);

	/**
	 * @return an {@link ISnotifyKey} object for given address of actual encryptor (repository) implementation.
	 */
	protected abstract T getRepositoryPublicKey();

	/**
	 * @return the users encryptor key as {@link ISnotifyKey}
	 */
	protected abstract T getUserPublicKey();

	/**
	 * Store the given publicKey in the recipient users encryptor settings
	 *
	 * @param publicKey
	 *            key to store in users encryptor settings
	 * @throws IOException
	 *             if the key could not be stored
	 */
	protected abstract void storePublicKey(T publicKey) throws IOException;

	/**
	 * @return the properties used to decide whether the key has to be loaded from the repository.
	 */
	protected abstract EncryptorPropertiesData getPropertiesData();

	// Basics /////////////////////////////////////////////////////////////////

	public T getPublicKey() {
		// Loaded once per encryptor; setPublicKey can preset the key, and setting null forces a
		// reload on the next call.
		if (publicKey == null) {
			setPublicKey(loadPublicKey());
		}
		return publicKey;
	}

	public void setPublicKey(final T publicKey) {
		this.publicKey = publicKey;
	}

	public Address getAddress() {
		return address;
	}

	/**
	 * @return JIRA user which the given mail and key data is for. Recall: Only single user per mail is encrypted
	 */
	public ApplicationUser getUser() {
		// A null result is not cached, so an address without a user is searched again on every
		// call.
		if (user == null) {
			user = loadUser();
		}
		return user;
	}

	/**
	 * @return JIRA user which the given mail and key data is for. Recall: Only single user per mail is encrypted
	 * @see #getUser()
	 */
	protected ApplicationUser loadUser() {
		return getUserForAddress(getAddress());
	}

	public MimeMessage getMessage() {
		return message;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(final String hostName) {
		this.hostName = hostName;
	}
}
