package net.brilara.snotify.atlassian.mailer.encryptor;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import net.brilara.snotify.atlassian.common.security.key.ISnotifyKey;

/**
 * Interface for encrypting emails.
 * 
 * @param <T> Type of used keys.
 */
public interface IMailEncryptor<T extends ISnotifyKey<?>> {

	public MimeMessage getEncryptedMessage() throws IOException, MessagingException;

	/**
	 * The key type T is fixed per implementation, such as S/MIME certificates in
	 * ASmimeMailEncryptor.
	 */
	public T getPublicKey();

}
