/*
 * Narrows a ContentTypeVisitor to parts whose content type matches a set pattern, or to every part
 * while no pattern is set.
 */
package net.brilara.cryptography.mail.visitor;

import jakarta.mail.internet.ContentType;

/**
 * A visitor for changing the parts of a message whose content type matches the set one. Subclasses
 * override {@link #handlePart(jakarta.mail.internet.MimePart)} and call
 * {@link #setChanged(boolean)} when they changed a part.
 */
public class ManipulateMessageVisitor extends ContentTypeVisitor {
  /** The content type of the relevant parts, {@code null} for all parts */
  private String contentType;

  @Override
  protected boolean isRelevant(final ContentType contentType) {
    return this.contentType == null || contentType.match(this.contentType);
  }

  public void setContentType(final String contentType) {
    this.contentType = contentType;
  }
}
