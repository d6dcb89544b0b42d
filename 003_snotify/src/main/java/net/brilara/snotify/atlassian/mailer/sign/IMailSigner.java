package net.brilara.snotify.atlassian.mailer.sign;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import net.brilara.snotify.atlassian.common.security.key.secret.ISnotifySecretKey;

/**
 * Signs a message in place with the key from getPrivateKey.
 */
public interface IMailSigner<T extends ISnotifySecretKey<?>> {

	void signMessage(final MimeMessage msg) throws IOException, MessagingException;

	T getPrivateKey();

}
