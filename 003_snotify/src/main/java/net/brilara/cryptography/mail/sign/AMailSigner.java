/*
 * Base for signers: signMessage checks its inputs and the key's validity, then hands the message
 * to the subclass's sign method, which rewrites it in place.
 */
package net.brilara.cryptography.mail.sign;

import java.io.IOException;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.mail.ISessionProvider;
import net.brilara.cryptography.version.ProductInformation;

/**
 * Holds the session; the constructor rejects null.
 */
public abstract class AMailSigner<T extends ISecretCryptographyKey<?>> implements IMailSigner<T>, ISessionProvider {

	private final Session session;
	private ProductInformation productInfo;

	public AMailSigner(final Session session) {
		if (session == null) {
			throw new IllegalArgumentException("Session must not be null.");
		}
		this.session = session;
	}

	@Override
	public void signMessage(final MimeMessage msg, final T privateKey) throws IOException, MessagingException {
		// A null message is a silent no-op, while a null key throws IllegalArgumentException and a
		// key whose validity is anything but VALID throws MessagingException, so sign never sees a
		// null or unusable key.
		if (msg == null) {
			return;
		} else if (privateKey == null) {
			throw new IllegalArgumentException("Private key must not be null.");
		} else if (privateKey.getKeyValidity() != EKeyValidity.VALID) {
			throw new MessagingException(
					"Cannot sign message because of key having validity: " + privateKey.getKeyValidity());
		}

		sign(msg, privateKey);
	}

	/**
	 * Subclasses may assume a non-null message and a VALID key.
	 */
	protected abstract void sign(final MimeMessage msg, final T privateKey) throws IOException, MessagingException;

	@Override
	public Session getSession() {
		return session;
	}

	public void setProductInfo(final ProductInformation productInfo) {
		this.productInfo = productInfo;
	}

}
