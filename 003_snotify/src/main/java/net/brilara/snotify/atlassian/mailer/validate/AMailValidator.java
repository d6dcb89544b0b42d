package net.brilara.snotify.atlassian.mailer.validate;

import java.util.Optional;
import java.util.Set;

import javax.mail.internet.MimeMessage;

import net.brilara.snotify.atlassian.common.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.enums.EValidationType;
import net.brilara.snotify.atlassian.common.security.key.publicly.ISnotifyPublicKey;
import net.brilara.snotify.atlassian.common.util.MessageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AMailValidator<T extends ISnotifyPublicKey<?>> implements IMailValidator<T> {

  private static final Logger log = LoggerFactory.getLogger(AMailValidator.class);

  protected abstract T getValidityKey(EKeyValidity valid);

  @Override
  public boolean validateMessage(final MimeMessage msg,
                                 final Set<EValidationType> validations) {
    if (msg == null) {
      return false;
    }

    if ((validations == null) || validations.isEmpty()) {
      return true;
    }

    final Optional<String> email = MessageUtil.getFromEmail(msg);
    if (!email.isPresent()) {
      return false;
    }

    if (!this.isSigned(msg)) {
      return false;
    }

    try {
      return this.validate(msg, validations, email.get());
    } catch (final Exception e) {
      log.error(e.getMessage(), e);
    }

    return false;
  }

  protected abstract boolean isSigned(MimeMessage msg);

  protected abstract boolean validate(MimeMessage msg, Set<EValidationType> validations,
                                      String email) throws Exception;

  @Override
  public T extractPublicKey(final MimeMessage msg) {
    if (msg == null) {
      return this.getValidityKey(EKeyValidity.NOT_FOUND);
    }

    final Optional<String> email = MessageUtil.getFromEmail(msg);
    if (!email.isPresent()) {
      return this.getValidityKey(EKeyValidity.NOT_FOUND);
    }

    T key;
    try {
      key = this.extract(msg, email.get());
    } catch (final Exception e) {
      log.error(e.getMessage(), e);
      key = this.getValidityKey(EKeyValidity.ERROR);
    }

    if (key == null) {
      key = this.getValidityKey(EKeyValidity.NOT_FOUND);
    }

    return key;
  }

  protected abstract T extract(MimeMessage msg, String email) throws Exception;
}
