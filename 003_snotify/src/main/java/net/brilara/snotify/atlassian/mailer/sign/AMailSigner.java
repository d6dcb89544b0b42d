package net.brilara.snotify.atlassian.mailer.sign;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import net.brilara.snotify.atlassian.common.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.key.secret.ISnotifySecretKey;
import net.brilara.snotify.atlassian.mailer.ISessionProvider;

/**
 * Holds the session and signing key; the constructor rejects null for either.
 */
public abstract class AMailSigner<T extends ISnotifySecretKey<?>> implements IMailSigner<T>, ISessionProvider {

	private final Session session;
	private final T privateKey;

	public AMailSigner(final Session session, final T privateKey) {
		if (session == null) {
			throw new IllegalArgumentException("Session must not be null.");
		} else if (privateKey == null) {
			throw new IllegalArgumentException("Private key must not be null.");
		}
		this.session = session;
		this.privateKey = privateKey;
	}

	@Override
	public void signMessage(final MimeMessage msg) throws IOException, MessagingException {
		// A null message is ignored; a key with any validity other than VALID stops signing before
		// sign runs.
		if (msg == null) {
			return;
		} else if (getPrivateKey().getKeyValidity() != EKeyValidity.VALID) {
			throw new MessagingException(
					"Cannot sign message because of key having validity: " + getPrivateKey().getKeyValidity());
		}

		sign(msg);
	}

	/**
	 * Called only with a non-null message and a VALID key.
	 */
	protected abstract void sign(final MimeMessage msg) throws IOException, MessagingException;

	@Override
	public T getPrivateKey() {
		return privateKey;
	}

	@Override
	public Session getSession() {
		return session;
	}

}
