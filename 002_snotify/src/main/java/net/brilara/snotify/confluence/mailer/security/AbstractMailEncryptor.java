/*
 * Base for per-recipient encryptors. It holds the session, message and address, finds the
 * Confluence user owning that address, and decides whether the user's stored public key is used or
 * a key is fetched from a repository. Callers read getPublicKey first and call getEncryptedMessage
 * only for a VALID key; the user and the key are both loaded lazily. Subclasses supply key
 * retrieval, storage, the settings behind the reload decision, and the actual encryption.
 */
package net.brilara.snotify.confluence.mailer.security;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.user.User;
import com.atlassian.user.search.SearchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import net.brilara.snotify.confluence.mailer.enums.EncryptionKeySource;
import net.brilara.snotify.confluence.mailer.security.key.EKeyValidity;
import net.brilara.snotify.confluence.mailer.security.key.ISnotifyKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMailEncryptor<T extends ISnotifyKey<?>> {

	/**
	 * Settings that drive the reload decision in loadPublicKey; the timestamps are epoch
	 * milliseconds, as their conversion to Date shows.
	 */
	public static class EncryptorPropertiesData {
		public Long expireTimeStamp;
		public Long timeStamp;
		public EncryptionKeySource keySource;
		public boolean allowCustomUserKey;

		@Override
		public String toString() {
			return toString(true);
		}

		/**
		 * true prints timestamps as Date text and false prints raw milliseconds; both add the
		 * current time for comparison.
		 */
		public String toString(final boolean userFriendlyDates) {
			if (userFriendlyDates) {
				return "EncryptorPropertiesData ["
						+ "expireRepositoryData=" + (expireTimeStamp != null ? new Date(expireTimeStamp.longValue()) : null)
						+ ", timeStamp=" + (timeStamp != null ? new Date(timeStamp.longValue()) : null)
						+ ", keySource=" + keySource
						+ ", allowCustomUserKey=" + allowCustomUserKey
						+ ", currentTime=" + new Date(System.currentTimeMillis())
						+ "]";
			} else {
				return "EncryptorPropertiesData ["
						+ "expireRepositoryData=" + expireTimeStamp
						+ ", timeStamp=" + timeStamp
						+ ", keySource=" + keySource
						+ ", allowCustomUserKey=" + allowCustomUserKey
						+ ", currentTime=" + System.currentTimeMillis()
						+ "]";
			}
		}
	}

	private static final Logger log = LoggerFactory.getLogger(AbstractMailEncryptor.class);
	/**
	 * 43,200,000 ms; an unusable key is fetched again once this long has passed since timeStamp.
	 */
	private static final long EXPIRE_DURATION = 12 * 60 * 60 * 1000L; // 12 hours
	private final Session session;
	private final Address address;
	private final MimeMessage message;
	private User user;
	private String hostName;
	private T publicKey;

	/**
	 * Searches by the address's string form and takes the first match; later matches are only
	 * collected for the warning. Returns null when there is no match.
	 */
	private static final User getUserForAddress(final Address address) {
		final String email = address.toString();
		final UserAccessor userAccessor = ComponentLocator.getComponent(UserAccessor.class);
		final SearchResult<User> searchResult = userAccessor.getUsersByEmail(email);
		final Iterator<User> users = searchResult.pager().iterator();
		if (users.hasNext()) {
			// always take the first element
			final User user = users.next();
			log.debug("Found user {} for email \"{}\".", user, email);
			if (users.hasNext()) {
				final List<User> logUsers = new ArrayList<>();
				logUsers.add(user);
				while (users.hasNext()) {
					logUsers.add(users.next());
				}
				log.warn(
						"Multiple users found for email \"{}\". First user found used for encryption purposes, but this can be unpredictable: {}",
						email, logUsers);
			}
			return user;
		}
		log.error("No user found for email: {}", email);
		return null;
	}

	/**
	 * The host name starts as "<Unknown>" until a caller sets one.
	 */
	public AbstractMailEncryptor(final Session session, final MimeMessage message, final Address address) {
		super();
		if (session == null) {
			throw new IllegalArgumentException("Session must not be null.");
		}
		if (message == null) {
			throw new IllegalArgumentException("Message must not be null.");
		}
		if (address == null) {
			throw new IllegalArgumentException("Address must not be null.");
		}
		this.session = session;
		this.message = message;
		this.address = address;
		setHostName("<Unknown>");
	}

	public MimeMessage getEncryptedMessage() throws IOException, MessagingException {
		if (getPublicKey().getKeyValidity() == EKeyValidity.VALID) {
			return encrypt();
		} else {
			throw new MessagingException("Can not encrypt message to address " + address + " because of key having validity: "
					+ getPublicKey().getKeyValidity());
		}
	}

	protected abstract MimeMessage encrypt() throws IOException, MessagingException;

	/**
	 * Without a user no lookup happens and an ERROR key is returned. A VALID key from source USER
	 * is replaced only when custom user keys are not allowed. A VALID key from another source is
	 * replaced when expireTimeStamp is set and newer than timeStamp. Example: expireTimeStamp 2000
	 * with timeStamp 1000 reloads, and 1000 with 2000 keeps the key.
	 */
	protected T loadPublicKey() {
		T publicKey;
		if (getUser() == null) {
			publicKey = getValidityKey(EKeyValidity.ERROR);
		} else {
			final EncryptorPropertiesData data = getPropertiesData();
			log.debug("Used properties for determining validity of key: {}", data);
			if (log.isTraceEnabled()) {
				log.trace("Used properties for determining validity of key (verbose): {}", data.toString(false));
			}
			publicKey = getUserPublicKey();
			boolean isGetRepositoryKey;
			switch (publicKey.getKeyValidity()) {
			case VALID:
				if (data.keySource == EncryptionKeySource.USER) {
					isGetRepositoryKey = !data.allowCustomUserKey;
				} else {
					isGetRepositoryKey = data.expireTimeStamp != null
							&& (data.timeStamp == null || data.expireTimeStamp > data.timeStamp);
				}
				log.debug("Does valid key from source {} need to be loaded from repository: {}", data.keySource,
						isGetRepositoryKey);
				break;
			// A null timeStamp is tested first, so the later comparison never unboxes it. Example:
			// a timeStamp one hour old with no expireTimeStamp keeps the NOT_FOUND key, and one
			// thirteen hours old reloads it.
			case INVALID:
			case NOT_FOUND:
				isGetRepositoryKey = (data.timeStamp == null || (System.currentTimeMillis() > (data.timeStamp + EXPIRE_DURATION)))
						|| (data.expireTimeStamp != null && data.expireTimeStamp > data.timeStamp);
				log.debug("Key can't be used. Need to be loaded from repository: {}", isGetRepositoryKey);
				break;
			case ERROR:
				isGetRepositoryKey = true;
				break;
			default:
				log.error("Unknown validity enum value: {}", publicKey.getKeyValidity());
				isGetRepositoryKey = true;
				break;
			}
			// Key has to be reloaded. Get key from the repository and store it unless loading failed.
			if (isGetRepositoryKey) {
				// An ERROR result is not stored, so a failed fetch leaves the stored key as it
				// was; a failed store is only logged, and the fetched key is still returned.
				publicKey = getRepositoryPublicKey();
				if (publicKey.getKeyValidity() != EKeyValidity.ERROR) {
					try {
						storePublicKey(publicKey);
					} catch (IOException e) {
						log.error("Public key could not be stored for user " + getUser() + ". Error message: " + e.getMessage(), e);
					}
				}
			}
		}
		return publicKey;
	}

	protected abstract T getValidityKey(EKeyValidity keyValidity);

	protected abstract T getRepositoryPublicKey();

	protected abstract T getUserPublicKey();

	protected abstract void storePublicKey(final T key) throws IOException;

	protected abstract EncryptorPropertiesData getPropertiesData();

	/**
	 * Loaded once per encryptor; setting null makes the next call load it again.
	 */
	public T getPublicKey() {
		if (publicKey == null) {
			setPublicKey(loadPublicKey());
		}
		return publicKey;
	}

	public void setPublicKey(T publicKey) {
		this.publicKey = publicKey;
	}

	public Session getSession() {
		return session;
	}

	public Address getAddress() {
		return address;
	}

	/**
	 * A null lookup result is not remembered, so each call searches again while no user is found.
	 */
	public User getUser() {
		if (user == null) {
			user = loadUser();
		}
		return user;
	}

	protected User loadUser() {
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
