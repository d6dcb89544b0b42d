package net.brilara.snotify.atlassian.mailer.encrypt;

import java.io.IOException;
import java.util.Optional;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import net.brilara.snotify.atlassian.common.IVersion;
import net.brilara.snotify.atlassian.common.security.key.publicly.ISnotifyPublicKey;
import net.brilara.snotify.atlassian.mailer.ISessionProvider;

/**
 * Holds the session and recipient public key, refuses to encrypt with an invalid key, and carries
 * the host name, product name and version that subclasses put into headers.
 */
public abstract class AMailEncryptor<T extends ISnotifyPublicKey<?>> implements IMailEncryptor<T>, ISessionProvider {

	private final Session session;

	private final T publicKey;

	private T senderKey;

	private String hostName;

	private String snotifyName = "S/Notify";

	private IVersion version;

	/**
	 * Both arguments are required; the host name starts as "<Unknown>" until set.
	 */
	public AMailEncryptor(final Session session, final T publicKey) {
		if (session == null) {
			throw new IllegalArgumentException("Session must not be null.");
		}
		if (publicKey == null) {
			throw new IllegalArgumentException("Public key must not be null.");
		}
		this.session = session;
		this.publicKey = publicKey;
		this.setHostName("<Unknown>");
	}

	@Override
	public void encryptMessage(final MimeMessage msg) throws IOException, MessagingException {
		// Validity is checked on every call, not once at construction.
		if (!getPublicKey().isValid()) {
			throw new MessagingException("Cannot encrypt message because of key having validity: " + getPublicKey().getKeyValidity());
		}
		this.encrypt(msg);
	}

	protected abstract void encrypt(MimeMessage msg) throws IOException, MessagingException;

	@Override
	public T getPublicKey() {
		return this.publicKey;
	}

	@Override
	public Session getSession() {
		return this.session;
	}

	public String getHostName() {
		return this.hostName;
	}

	public void setHostName(final String hostName) {
		this.hostName = hostName;
	}

	public String getSnotifyName() {
		return this.snotifyName;
	}

	public void setSnotifyName(final String snotifyName) {
		this.snotifyName = snotifyName;
	}

	public IVersion getVersion() {
		return this.version;
	}

	public void setVersion(final IVersion version) {
		this.version = version;
	}

	/**
	 * Empty until a sender key is set.
	 */
	public Optional<T> getSenderKey() {
		return Optional.ofNullable(this.senderKey);
	}

	public void setSenderPublicKey(final T senderKey) {
		this.senderKey = senderKey;
	}

}
