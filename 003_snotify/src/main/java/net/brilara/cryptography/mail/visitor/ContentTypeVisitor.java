package net.brilara.cryptography.mail.visitor;

import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;

/**
 * An abstract mail message visitor using the content type of the visited part.
 */
public abstract class ContentTypeVisitor extends BaseMessageVisitor {
  /**
   * An overridden method which checks if the given {@link MimePart} matches with
   * {@linkplain #isRelevant(ContentType) relevance criteria}.
   * 
   * @param part The part to visit
   * @throws Exception Thrown on an error while visiting the part
   */
  @Override
  public void visit(final MimePart part) throws Exception {
    // Nested parts are visited before this part is checked. Handlers therefore see inner parts
    // first, and content a handler puts on this part is not walked in the same pass.
    super.visit(part);
    // A part without a Content-Type header reports text/plain. A malformed header throws and ends
    // the whole visit.
    final ContentType contentType = new ContentType(part.getContentType());
    getLogger().trace("Content Type: {}", contentType);
    if (isRelevant(contentType)) {
      handlePart(part);
    }
  }

  /**
   * An overridden method which checks if the given {@link MimeMultipart} matches with
   * {@linkplain #isRelevant(ContentType) relevance criteria}.
   * 
   * @param mp The {@link MimeMultipart} to visit
   * @throws Exception Thrown on an error while visiting the multiparts
   */
  @Override
  public void visit(final MimeMultipart mp) throws Exception {
    // As with parts, the body parts are visited before the multipart itself is checked. A relevant
    // multipart can therefore reach handleMultipart here and also handlePart through its enclosing
    // part.
    super.visit(mp);
    final ContentType contentType = new ContentType(mp.getContentType());
    getLogger().trace("Content Type: {}", contentType);
    if (isRelevant(contentType)) {
      handleMultipart(mp);
    }
  }

  /**
   * Checks if the type of the visited content is relevant.
   * 
   * @param contentType The type of the content
   * @return {@code true} if the content is relevant, otherwise {@code false}
   */
  protected abstract boolean isRelevant(final ContentType contentType);

  /**
   * Optional mailer message multipart handler. Overwrite this method to do the intended logic
   * the subclass is used for when a relevant {@link MimeMultipart} was found.<br>
   * <br>
   * The default implementation does nothing.
   * 
   * @param mp The multipart to handle
   * @throws Exception Thrown on an error when handling the multipart
   */
  protected void handleMultipart(final MimeMultipart mp) throws Exception {
    // The default implementation does nothing
  }

  /**
   * Optional mailer message part handler. Overwrite this method to do the intended logic the
   * subclass is used for when a relevant {@link MimePart} was found.<br>
   * <br>
   * The default implementation does nothing.
   * 
   * @param part The part to handle
   * @throws Exception Thrown on an error when handling the part
   */
  protected void handlePart(final MimePart part) throws Exception {
    // The default implementation does nothing
  }
}
