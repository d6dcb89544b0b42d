package net.brilara.cryptography.mail.sign;

import java.io.IOException;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import net.brilara.cryptography.key.ISecretCryptographyKey;

/**
 * Signs a message in place with the given key.
 */
public interface IMailSigner<T extends ISecretCryptographyKey<?>> {

	void signMessage(final MimeMessage msg, final T privateKey) throws IOException, MessagingException;

}
