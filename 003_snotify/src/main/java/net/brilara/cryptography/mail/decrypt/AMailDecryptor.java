package net.brilara.cryptography.mail.decrypt;

import java.io.IOException;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.mail.IKeyProvider;
import net.brilara.cryptography.mail.ISessionProvider;
import net.brilara.cryptography.version.ProductInformation;

/**
 * Abstract mail decryptor implementation
 *
 * @param <T>
 *            Secret key wrapper class type
 * @param <U>
 *            Key ID type
 */
public abstract class AMailDecryptor<T extends ISecretCryptographyKey<?>, U> implements IMailDecryptor<T, U>, ISessionProvider {

	private final Session session;
	private ProductInformation productInfo;

	/**
	 * Constructor
	 *
	 * @param session
	 *            Mail {@link Session}
	 */
	public AMailDecryptor(final Session session) {
		// The session is rejected at construction, so getSession never returns null.
		if (session == null) {
			throw new IllegalArgumentException("Session must not be null.");
		}
		this.session = session;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.brilara.cryptography.mail.decrypt.IMailDecryptor#
	 * decryptMessage(jakarta.mail.internet.MimeMessage, IKeyProvider)
	 */
	@Override
	public void decryptMessage(final MimeMessage msg, final IKeyProvider<U, T> keyProvider) throws IOException, MessagingException {
		// The keys come per recipient from the provider; the subclass checks their validity.
		this.decrypt(msg, keyProvider);
	}

	/**
	 * Actual decrypt method
	 *
	 * @param msg
	 *            MIME formatted mail message
	 * @param keyProvider
	 *            Provider of the secret key for a key ID
	 * @throws IOException
	 *             IO error while input stream read
	 * @throws MessagingException
	 *             Error during decryption
	 */
	protected abstract void decrypt(MimeMessage msg, IKeyProvider<U, T> keyProvider) throws IOException, MessagingException;

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.brilara.cryptography.mail.ISessionProvider#getSession()
	 */
	@Override
	public Session getSession() {
		return this.session;
	}

	public void setProductInfo(final ProductInformation productInfo) {
		this.productInfo = productInfo;
	}
}
