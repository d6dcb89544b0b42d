/*
 * Fixes the encryption flow as a template method. encryptMessage rejects a null key with
 * IllegalArgumentException and an invalid one with a MessagingException naming its validity, and
 * only then calls the subclass's encrypt. The session is set once at construction and never
 * changes. The product information and sender key are optional settings that stay null until their
 * setters are called.
 */
package net.brilara.cryptography.mail.encrypt;

import java.io.IOException;
import java.util.Optional;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.mail.ISessionProvider;
import net.brilara.cryptography.version.ProductInformation;

/**
 * Holds the session, refuses to encrypt with an invalid recipient key, and carries the product
 * information (name, version, host) that subclasses put into headers.
 */
public abstract class AMailEncryptor<T extends IPublicCryptographyKey<?>> implements IMailEncryptor<T>, ISessionProvider {

	private final Session session;

	private T senderKey;

	private ProductInformation productInfo;

	/**
	 * The session is required.
	 */
	public AMailEncryptor(final Session session) {
		if (session == null) {
			throw new IllegalArgumentException("Session must not be null.");
		}
		this.session = session;
	}

	@Override
	public void encryptMessage(final MimeMessage msg, final T publicKey) throws IOException, MessagingException {
		if (publicKey == null) {
			throw new IllegalArgumentException("Public key must not be null.");
		}
		// Validity is checked on every call.
		if (!publicKey.isValid()) {
			throw new MessagingException("Cannot encrypt message because of key having validity: " + publicKey.getKeyValidity());
		}
		this.encrypt(msg, publicKey);
	}

	protected abstract void encrypt(MimeMessage msg, T publicKey) throws IOException, MessagingException;

	@Override
	public Session getSession() {
		return this.session;
	}

	public ProductInformation getProductInfo() {
		return this.productInfo;
	}

	public void setProductInfo(final ProductInformation productInfo) {
		this.productInfo = productInfo;
	}

	/**
	 * Wraps the field in an Optional, so it is empty until setSenderPublicKey is called, or after
	 * it is called with null.
	 */
	public Optional<T> getSenderKey() {
		return Optional.ofNullable(this.senderKey);
	}

	public void setSenderPublicKey(final T senderKey) {
		this.senderKey = senderKey;
	}

}
