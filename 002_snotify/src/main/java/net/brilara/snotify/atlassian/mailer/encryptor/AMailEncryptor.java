/*
 * Decides which public key to use when encrypting a mail for one recipient, then hands the
 * encryption to a subclass. getEncryptedMessage calls getPublicKey, which on first use runs
 * loadPublicKey. That method reads the key cached for the user and the EncryptorData timestamps,
 * decides whether to ask the key loaders, and stores any key they return. Subclasses supply the
 * user, cached key, loaders, key factory, storage and encryption step. User, EncryptorData and key
 * are each loaded once per instance and then reused, but a null result is loaded again on the next
 * call.
 */
package net.brilara.snotify.atlassian.mailer.encryptor;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import net.brilara.snotify.atlassian.common.IUser;
import net.brilara.snotify.atlassian.common.enums.EncryptionKeySource;
import net.brilara.snotify.atlassian.common.security.key.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.key.ISnotifyKey;
import net.brilara.snotify.atlassian.mailer.keysource.IKeyLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a message to encrypted emails
 */
public abstract class AMailEncryptor<T extends ISnotifyKey<?>> implements IMailEncryptor<T> {
	/**
	 * Settings read by loadPublicKey: expireTimeStamp and timeStamp are epoch milliseconds and
	 * either may be null, and keySource records where the cached key came from.
	 */
	public static class EncryptorData {
		public Long expireTimeStamp;
		public Long timeStamp;
		public EncryptionKeySource keySource;
		public boolean allowCustomUserKey;
		public boolean isLiteVersion;

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return toString(true);
		}

		/**
		 * With userFriendlyDates true the timestamps print as java.util.Date text, otherwise as
		 * raw milliseconds; both forms add the current time so it can be compared with the stored
		 * stamps.
		 */
		public String toString(final boolean userFriendlyDates) {
			if (userFriendlyDates) {
				return "EncryptorPropertiesData [expireRepositoryData=" + (this.expireTimeStamp == null ? null : new Date(this.expireTimeStamp)) + ", timeStamp=" + (this.timeStamp == null ? null : new Date(this.timeStamp))
						+ ", keySource=" + this.keySource + ", allowCustomUserKey=" + this.allowCustomUserKey + ", isLiteVersion=" + this.isLiteVersion + ", currentTime=" + new Date(System.currentTimeMillis()) + "]";
			}
			return "EncryptorPropertiesData [expireRepositoryData=" + this.expireTimeStamp + ", timeStamp=" + this.timeStamp
					+ ", keySource=" + this.keySource + ", allowCustomUserKey=" + this.allowCustomUserKey + ", isLiteVersion=" + this.isLiteVersion + ", currentTime=" + System.currentTimeMillis() + "]";
		}
	}

	private static final Logger log = LoggerFactory.getLogger(AMailEncryptor.class);
	/**
	 * 43,200,000 ms; an invalid or missing key is looked up again only after this long since it
	 * was last stored, unless the expiry stamp forces an earlier lookup.
	 */
	private static final long EXPIRE_DURATION = 1000 * 60 * 60 * 12; // 12 hours
	public static final String XENCRPYTED_MAIL_PROPERTY = "X-Encrypted";
	/**
	 * Session, message and recipient are fixed at construction and rejected there if null, so
	 * their getters never return null.
	 */
	private final Session session;
	private final Address address;
	private final MimeMessage message;
	private EncryptorData encryptorData;
	private IUser user;
	private String hostName;
	private T publicKey;

	/**
	 * Constructs a encryptor with a given session and message
	 * 
	 * @param session
	 *            the session to use
	 * @param message
	 *            the message to encrypt
	 * @param address
	 *            the recipient address to encrypt for
	 */
	public AMailEncryptor(final Session session, final MimeMessage message, final Address address) {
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

		// Default host name until setHostName is called; subclasses may put it into a header.
		this.setHostName("<Unknown>");
	}

	/**
	 * @see net.brilara.snotify.atlassian.mailer.encryptor.IMailEncryptor#getEncryptedMessage()
	 */
	@Override
	public MimeMessage getEncryptedMessage() throws IOException, MessagingException {
		// Any validity other than VALID, including ERROR and NOT_FOUND, aborts before encrypt
		// runs; the second getPublicKey call returns the cached key without a second lookup.
		if (this.getPublicKey().getKeyValidity() != EKeyValidity.VALID) {
			throw new MessagingException("Can not encrypt message to address " + this.address + " because of key having validity: " + this.getPublicKey().getKeyValidity());
		}

		final MimeMessage encryptedMessage = this.encrypt();
		return encryptedMessage;
	}

	protected abstract MimeMessage encrypt() throws IOException, MessagingException;

	protected T loadPublicKey() {
		// Without a user no stored key can be read or written, so an ERROR key with UNKNOWN source
		// is returned and no loader runs.
		if (this.getUser() == null) {
			return this.getValidityKey(EKeyValidity.ERROR, EncryptionKeySource.UNKNOWN);
		}

		boolean getRepositoryKey;

		final EncryptorData data = this.getEncryptorData();
		log.debug("Used properties for determining validity of key: {}", data);
		if (log.isTraceEnabled()) {
			log.trace("Used properties for determining validity of key (verbose): {}", data.toString(false));
		}

		T userPublicKey = this.getUserPublicKey();

		// In lite mode the loaders are never asked; the cached key is kept only if its recorded
		// source is USER, otherwise it is replaced by a NOT_FOUND key carrying the recorded
		// source.
		if (data.isLiteVersion) {
			getRepositoryKey = false;
			if (data.keySource != EncryptionKeySource.USER) {
				userPublicKey = this.getValidityKey(EKeyValidity.NOT_FOUND, data.keySource);
			}
		} else {
			switch (userPublicKey.getKeyValidity()) {
				case VALID :
					// A valid key the user supplied is kept when custom user keys are allowed and
					// fetched again when they are not; a valid key from elsewhere is fetched again
					// only when an expiry stamp exists and the store time is missing or earlier.
					if (data.keySource == EncryptionKeySource.USER) {
						getRepositoryKey = data.allowCustomUserKey ? false : true;
					} else {
						getRepositoryKey = data.expireTimeStamp != null && (data.timeStamp == null || data.expireTimeStamp > data.timeStamp);
					}
					log.debug("Does valid key from source {} need to be loaded from repository: {}", data.keySource, getRepositoryKey);
					break;
				case INVALID :
				case NOT_FOUND :
					// Example: stored at timeStamp 1,000 with no expiry stamp, the lookup repeats
					// only once the clock passes 43,201,000. The null check on timeStamp comes
					// first, so the later comparisons never unbox a null.
					getRepositoryKey = data.timeStamp == null || System.currentTimeMillis() > data.timeStamp + EXPIRE_DURATION || (data.expireTimeStamp != null && data.expireTimeStamp > data.timeStamp);
					log.debug("Key can't be used. Need to be loaded from repository: {}", getRepositoryKey);
				break;
				case ERROR :
					getRepositoryKey = true;
					break;
				default :
					log.error("Unknown validity enum value: {}", userPublicKey.getKeyValidity());
					getRepositoryKey = true;
			}
		}

		// The loader result replaces the cached key even when it is not valid. It is stored unless
		// it is ERROR, and a failed store is only logged, so the key is still returned.
		if (getRepositoryKey) {
			userPublicKey = this.getRepositoryPublicKey();
			if (userPublicKey.getKeyValidity() != EKeyValidity.ERROR) {
				try {
					this.storePublicKey(userPublicKey);
				} catch (final IOException e) {
					log.error("Public key could not be stored for user " + this.getUser() + ". Error message: " + e.getMessage(), e);
				}
			}
		}

		return userPublicKey;
	}

	protected T getRepositoryPublicKey() {
		if (this.getEncryptorData().isLiteVersion) {
			log.debug("Lite version, no key will be search in repositories.");
			return this.getValidityKey(EKeyValidity.NOT_FOUND, EncryptionKeySource.UNKNOWN);
		}

		T returnValue = null;

		// Loaders are tried in order and the first VALID key ends the loop. A loader that throws
		// counts as an ERROR key from its own source. Among the other results, the one with the
		// lowest EKeyValidity ordinal wins, and a tie keeps the earlier loader.
		all: for (final IKeyLoader<T> keyLoader : this.getKeyLoaders()) {
			T tmpKey;
			try {
				tmpKey = keyLoader.loadKey();
			} catch (final Exception e) {
				log.error("Unexpected error retrieving key from: " + keyLoader + ". Error message: " + e.getMessage(), e);
				tmpKey = this.getValidityKey(EKeyValidity.ERROR, keyLoader.getKeySource());
			}

			if (tmpKey.getKeyValidity() == EKeyValidity.VALID) {
				returnValue = tmpKey;
				break all;
			}

			if (returnValue == null) {
				returnValue = tmpKey;
				continue;
			}

			if (tmpKey.getKeyValidity().ordinal() < returnValue.getKeyValidity().ordinal()) {
				returnValue = tmpKey;
			}
		}

		// An empty loader collection leaves returnValue null, which becomes a NOT_FOUND key with
		// UNKNOWN source.
		if (returnValue == null) {
			returnValue = this.getValidityKey(EKeyValidity.NOT_FOUND, EncryptionKeySource.UNKNOWN);
		}

		log.debug("Found Repository key: {}", returnValue);
		return returnValue;
	}

	protected abstract Collection<IKeyLoader<T>> getKeyLoaders();

	protected abstract T getValidityKey(EKeyValidity validity, EncryptionKeySource source);

	protected abstract T getUserPublicKey();

	protected abstract void storePublicKey(T key) throws IOException;

	protected abstract EncryptorData loadEncryptorData();

	/**
	 * Loaded on the first call and reused, so later changes to the settings are not seen by this
	 * instance.
	 */
	public EncryptorData getEncryptorData() {
		if (this.encryptorData == null) {
			this.encryptorData = this.loadEncryptorData();
		}
		return this.encryptorData;
	}

	@Override
	public T getPublicKey() {
		// setPublicKey can replace the cached key; setting it to null makes the next call run
		// loadPublicKey again.
		if (this.publicKey == null) {
			this.setPublicKey(this.loadPublicKey());
		}
		return this.publicKey;
	}

	public void setPublicKey(final T publicKey) {
		this.publicKey = publicKey;
	}

	public Session getSession() {
		return this.session;
	}

	public Address getAddress() {
		return this.address;
	}

	/**
	 * A null from loadUser is not cached, so loadUser runs again on each call until it returns a
	 * user.
	 */
	public IUser getUser() {
		if (this.user == null) {
			this.user = this.loadUser();
		}
		return this.user;
	}

	protected abstract IUser loadUser();

	public MimeMessage getMessage() {
		return this.message;
	}

	public String getHostName() {
		return this.hostName;
	}

	public void setHostName(final String hostName) {
		this.hostName = hostName;
	}
}
