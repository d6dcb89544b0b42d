/*
 * Contract for telling whether a mail is signed and for validating its signature.
 */
package net.brilara.snotify.jira.mailer.validate;

import jakarta.mail.internet.MimeMessage;

public interface IComposedMailValidator {
	ValidationResult validate(final MimeMessage msg);

	boolean isSigned(final MimeMessage message);
}
