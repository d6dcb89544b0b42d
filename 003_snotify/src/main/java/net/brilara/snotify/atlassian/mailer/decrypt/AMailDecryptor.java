package net.brilara.snotify.atlassian.mailer.decrypt;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import net.brilara.snotify.atlassian.common.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.key.secret.ISnotifySecretKey;
import net.brilara.snotify.atlassian.mailer.ISessionProvider;

/**
 * Abstract mail decryptor implementation
 *
 * @param <T>
 *            Secret key wrapper class type
 */
public abstract class AMailDecryptor<T extends ISnotifySecretKey<?>> implements IMailDecryptor<T>, ISessionProvider {

	private final Session session;
	private final T privateKey;

	/**
	 * Constructor
	 *
	 * @param session
	 *            Mail {@link Session}
	 * @param privateKey
	 *            Secret key
	 */
	public AMailDecryptor(final Session session, final T privateKey) {
		// Both arguments are rejected at construction, so getSession and getPrivateKey never
		// return null.
		if (session == null) {
			throw new IllegalArgumentException("Session must not be null.");
		}
		if (privateKey == null) {
			throw new IllegalArgumentException("Private key must not be null.");
		}
		this.session = session;
		this.privateKey = privateKey;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.brilara.snotify.atlassian.mailer.decrypt.IMailDecryptor#
	 * decryptMessage(javax.mail.internet.MimeMessage)
	 */
	@Override
	public void decryptMessage(final MimeMessage msg) throws IOException, MessagingException {
		// Any validity other than VALID aborts here, before the message is touched. Subclasses
		// therefore never see an unusable key in decrypt.
		if (getPrivateKey().getKeyValidity() != EKeyValidity.VALID) {
			throw new MessagingException(
				"Cannot decrypt message because of key having validity: " + getPrivateKey().getKeyValidity());
		}
		// The subclass hook runs only after the key check above has passed.
		this.decrypt(msg);
	}

	/**
	 * Actual decrypt method
	 *
	 * @param msg
	 *            MIME formatted mail message
	 * @throws IOException
	 *             IO error while input stream read
	 * @throws MessagingException
	 *             Error during decryption
	 */
	protected abstract void decrypt(MimeMessage msg) throws IOException, MessagingException;

	/**
	 * Get private key
	 *
	 * @return Secret ky
	 */
	@Override
	public T getPrivateKey() {
		return this.privateKey;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.brilara.snotify.atlassian.mailer.ISessionProvider#getSession()
	 */
	@Override
	public Session getSession() {
		return this.session;
	}
}
