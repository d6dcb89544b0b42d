package net.brilara.cryptography.mail.visitor;

import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;

/**
 * Interfaces for {@link jakarta.mail.internet.MimeMessage} visitors.
 */
public interface IMessageVisitor {
  /**
   * Starts visiting the given {@link MimeMultipart}
   * 
   * @param multi The multiparts to visit
   * @throws Exception Thrown on an error while visiting
   */
  void visit(final MimeMultipart multi) throws Exception;

  /**
   * Checks if the given {@link MimePart} is a {@link MimeMultipart}.
   * 
   * @param part The part to check
   * @throws Exception Thrown if the given part is a multipart and it cannot be visited
   */
  void visit(final MimePart part) throws Exception;
}
