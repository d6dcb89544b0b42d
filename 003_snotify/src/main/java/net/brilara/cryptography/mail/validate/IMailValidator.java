/*
 * Contract for checking a mail's signatures under one cryptography type, reporting which
 * advertised validation types passed.
 */
package net.brilara.cryptography.mail.validate;

import java.util.Set;

import jakarta.mail.internet.MimeMessage;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EValidationType;
import net.brilara.cryptography.key.IPublicCryptographyKey;

public interface IMailValidator<T extends IPublicCryptographyKey<?>> {

  ECryptographyType getCryptography();

  /**
   * The full set validate may draw from; each result is a subset of it.
   */
  Set<EValidationType> getValidationCapability();

  /**
   * Validates the message.
   *
   * @return the validations of {@link #getValidationCapability()} that passed
   */
  Set<EValidationType> validate(MimeMessage msg) throws Exception;
}
