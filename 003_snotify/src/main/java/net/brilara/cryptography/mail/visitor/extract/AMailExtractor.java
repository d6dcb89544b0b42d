/*
 * Template for extracting a sender's public key from a message. extractPublicKey reads the sender
 * address, asks the subclass's extract for the key, and replaces a missing message, missing
 * sender, exception or null result with a placeholder from getValidityKey, so it never returns
 * null.
 */
package net.brilara.cryptography.mail.visitor.extract;

import java.util.Optional;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.mail.ISessionProvider;
import net.brilara.cryptography.util.MessageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the session and the common flow: the sender's address from the message, the key from the
 * subclass, and a placeholder key (validity NOT_FOUND or ERROR) where there is none.
 */
public abstract class AMailExtractor<T extends IPublicCryptographyKey<?>> implements IMailExtractor<T>, ISessionProvider {

  /**
   * Built from getClass(), so log lines carry the concrete subclass name.
   */
  private final Logger log = LoggerFactory.getLogger(getClass());

  private final Session session;

  public AMailExtractor(final Session session) {
    this.session = session;
  }

  @Override
  public T extractPublicKey(final MimeMessage msg) {
    if (msg == null) {
      return getValidityKey(EKeyValidity.NOT_FOUND);
    }

    // Without a sender address there is nothing to match keys against, so extract is never called.
    final Optional<String> email = MessageUtil.getFromEmail(msg);
    if (!email.isPresent()) {
      return getValidityKey(EKeyValidity.NOT_FOUND);
    }

    T key;
    try {
      key = extract(msg, email.get());
    } catch (final Exception e) {
      log.error(e.getMessage(), e);
      key = getValidityKey(EKeyValidity.ERROR);
    }

    // A null from extract means no key was found, which is distinct from the ERROR case above.
    if (key == null) {
      key = getValidityKey(EKeyValidity.NOT_FOUND);
    }

    return key;
  }

  /**
   * @return The sender's key found in the message, or {@code null} if there is none
   */
  protected abstract T extract(MimeMessage msg, String email) throws Exception;

  /**
   * @return A placeholder key with the given validity and the key source EMAIL
   */
  protected abstract T getValidityKey(EKeyValidity validity);

  @Override
  public Session getSession() {
    return this.session;
  }
}
