package net.brilara.snotify.atlassian.mailer.validate;

import java.util.Set;

import javax.mail.internet.MimeMessage;

import net.brilara.snotify.atlassian.common.enums.EValidationType;
import net.brilara.snotify.atlassian.common.security.key.publicly.ISnotifyPublicKey;

public interface IMailValidator<T extends ISnotifyPublicKey<?>> {

  default boolean validateMessage(final MimeMessage msg) {
    return this.validateMessage(msg, this.getValidationCapability());
  }

  boolean validateMessage(MimeMessage msg, Set<EValidationType> validations);

  Set<EValidationType> getValidationCapability();

  T extractPublicKey(MimeMessage msg);
}
