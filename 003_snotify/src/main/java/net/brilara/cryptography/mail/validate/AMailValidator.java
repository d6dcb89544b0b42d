/*
 * Holds the mail session for validators and fixes the order of validation: validate returns an
 * empty set for a null or unsigned message and only otherwise calls doValidate, so subclasses
 * never see those cases.
 */
package net.brilara.cryptography.mail.validate;

import java.util.EnumSet;
import java.util.Set;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import net.brilara.cryptography.enums.EValidationType;
import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.mail.ISessionProvider;

public abstract class AMailValidator<T extends IPublicCryptographyKey<?>> implements IMailValidator<T>, ISessionProvider {

  private final Session session;

  public AMailValidator(final Session session) {
    this.session = session;
  }

  /**
   * A missing or unsigned message passes nothing.
   */
  @Override
  public Set<EValidationType> validate(final MimeMessage msg) throws Exception {
    if (msg == null) {
      return EnumSet.noneOf(EValidationType.class);
    }

    if (!this.isSigned(msg)) {
      return EnumSet.noneOf(EValidationType.class);
    }

    return this.doValidate(msg);
  }

  /**
   * Decides whether doValidate runs at all; false means the message yields an empty set.
   */
  protected abstract boolean isSigned(MimeMessage msg);

  /**
   * Called only with a signed message.
   *
   * @return the validations of the capability that passed
   */
  protected abstract Set<EValidationType> doValidate(MimeMessage msg) throws Exception;

  @Override
  public Session getSession() {
    return this.session;
  }
}
