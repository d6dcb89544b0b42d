package net.brilara.snotify.atlassian.mailer.encrypt;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import net.brilara.snotify.atlassian.common.security.key.publicly.ISnotifyPublicKey;

/**
 * Encrypts a MIME message in place for the key returned by getPublicKey.
 */
public interface IMailEncryptor<T extends ISnotifyPublicKey<?>> {

	void encryptMessage(MimeMessage msg) throws IOException, MessagingException;

	T getPublicKey();

}
