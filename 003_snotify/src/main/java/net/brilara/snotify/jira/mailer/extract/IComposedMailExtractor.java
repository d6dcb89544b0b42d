/*
 * Contract for obtaining the public cryptography key carried in a MIME message.
 */
package net.brilara.snotify.jira.mailer.extract;

import jakarta.mail.internet.MimeMessage;

import net.brilara.cryptography.key.IPublicCryptographyKey;

public interface IComposedMailExtractor {
	public IPublicCryptographyKey<?> extractPublicKey(MimeMessage msg);
}
