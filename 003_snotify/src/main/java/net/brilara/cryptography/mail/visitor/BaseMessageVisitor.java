package net.brilara.cryptography.mail.visitor;

import java.io.ByteArrayOutputStream;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;

import net.brilara.cryptography.util.MessageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link MimeMessage} base visitor implementation.
 */
public class BaseMessageVisitor implements IMessageVisitor {
  /** The logger for this class */
  private final Logger logger = LoggerFactory.getLogger(getClass());

  /** The ID of the currently visited message */
  private String msgId;

  /** A flag indicating if the currently visited message was changed */
  private boolean changed;

  /**
   * Starts visiting the given mail message content.
   * 
   * @param msg The message to visit
   * @throws Exception Thrown on any error regarding visiting the message contents
   */
  public void visit(final MimeMessage msg) throws Exception {
    // Clears the flag and ID left from an earlier message, so one instance can visit several
    // messages in turn.
    reset();
    msgId = MessageUtil.getMessageId(msg);
    getLogger().trace("Visiting message: {}", msgId);
    // The cast selects the part overload, because without it this call would resolve to this
    // method again. It also lets handlers treat the message's top-level content like any other
    // part.
    visit((MimePart) msg);
    if (isChanged()) {
      // Runs only when a handler rewrote content, so the headers match the new structure.
      // Unchanged messages are left as they are.
      msg.saveChanges();
      if (getLogger().isTraceEnabled()) {
        // Serializes the whole message, so this is done only when trace output will be written.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        msg.writeTo(baos);
        getLogger().trace("Message changed. Final email:\n{}\n", baos.toString());
      }
    }
  }

  /**
   * Starts visiting the given {@link MimeMultipart}
   * 
   * @param multi The multiparts to visit
   * @throws Exception Thrown on an error while visiting
   */
  @Override
  public void visit(final MimeMultipart multi) throws Exception {
    // Body parts that are not MimeBodyPart instances are skipped without error.
    final int count = multi.getCount();
    for (int i = 0; i < count; i++) {
      final BodyPart part = multi.getBodyPart(i);
      if (part instanceof MimeBodyPart) {
        visit((MimeBodyPart) part);
      }
    }
  }

  /**
   * Checks if the given {@link MimePart} is a {@link MimeMultipart}.
   * 
   * @param part The part to check
   * @throws Exception Thrown if the given part is a multipart and it cannot be visited
   */
  @Override
  public void visit(final MimePart part) throws Exception {
    // Only multipart content is descended into, so the walk reaches every nested part depth first.
    final Object content = part.getContent();
    if (content instanceof MimeMultipart) {
      visit((MimeMultipart) content);
    }
  }

  /**
   * Resets this visitor.
   */
  protected void reset() {
    setChanged(false);
    this.msgId = null;
  }

  /**
   * Gets if the visited message changed.
   * 
   * @return {@code true} if the message changed, otherwise {@code false}
   */
  public boolean isChanged() {
    return changed;
  }

  /**
   * Changes the flag indicating if the visited message changed.
   * 
   * @param changed The new value
   */
  protected void setChanged(final boolean changed) {
    this.changed = changed;
  }

  /**
   * Gets the ID of the currently visited message.
   * 
   * @return The ID of the message
   */
  protected String getMsgId() {
    return msgId;
  }

  /**
   * Gets the logger for this class
   * 
   * @return The logger
   */
  protected Logger getLogger() {
    return this.logger;
  }
}
