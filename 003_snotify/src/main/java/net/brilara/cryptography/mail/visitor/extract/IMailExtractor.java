package net.brilara.cryptography.mail.visitor.extract;

import jakarta.mail.internet.MimeMessage;

import net.brilara.cryptography.key.IPublicCryptographyKey;

/**
 * Extracts the sender's public key from a signed message.
 */
public interface IMailExtractor<T extends IPublicCryptographyKey<?>> {

  /**
   * @param msg The message to extract the key from
   * @return The sender's key; never {@code null}: a key with validity NOT_FOUND or ERROR if none
   *         could be extracted
   */
  T extractPublicKey(MimeMessage msg);
}
