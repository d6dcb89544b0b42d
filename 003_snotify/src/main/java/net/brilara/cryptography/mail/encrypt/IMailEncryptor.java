package net.brilara.cryptography.mail.encrypt;

import java.io.IOException;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import net.brilara.cryptography.key.IPublicCryptographyKey;

/**
 * Encrypts a MIME message in place for the given key.
 */
public interface IMailEncryptor<T extends IPublicCryptographyKey<?>> {

	void encryptMessage(MimeMessage msg, T publicKey) throws IOException, MessagingException;

}
