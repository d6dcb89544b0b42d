package net.brilara.cryptography.mail.visitor.specific;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimePart;

import net.brilara.cryptography.mail.visitor.ContentTypeVisitor;
import net.brilara.snotify.atlassian.common.Constants;

/**
 * A {@link IMessageVisitor} implementation to remove inline PGP signatures from text parts,
 * leaving only the signed text.
 */
public class InlineSignatureConverter extends ContentTypeVisitor {
  @Override
  protected boolean isRelevant(final ContentType type) {
    return type.match("text/plain");
  }

  @Override
  protected void handlePart(final MimePart part) throws Exception {
    // text/plain content is expected to arrive as a String.
    final String content = (String) part.getContent();
    // Only a signed-message marker at the very start triggers the rewrite. All other text parts
    // stay unchanged.
    if (!content.startsWith("-----BEGIN PGP SIGNED MESSAGE-----")) {
      return;
    }

    getLogger().info("Removing inline signature from message with ID: {}.", getMsgId());
    final String text = getTextRemoveHeaders(content);

    final ContentType contentType = new ContentType(part.getContentType());
    String charset = contentType.getParameter("charset");
    // The part's declared charset is kept when rewriting. Without one, the text is written as
    // UTF-8.
    charset = charset == null ? "UTF-8" : charset;

    part.setText(text, charset);
  }

  /**
   * Extracts the text content between start and end markers in the given signed mail part.
   * 
   * @param fullContent The full content of the signed part
   * @return The text between the inline signature markers
   */
  private String getText(final String fullContent) {
    // handlePart has already checked that the content starts with this marker, so the text begins
    // right after its 34 characters.
    final int startIndex = "-----BEGIN PGP SIGNED MESSAGE-----".length();
    // Everything from the signature marker on is dropped.
    // Without a signature marker, the text runs to the end of the content.
    final int markerIndex = fullContent.indexOf("-----BEGIN PGP SIGNATURE-----");
    final int endIndex = markerIndex < 0 ? fullContent.length() : markerIndex;
    final String cropped = fullContent.substring(startIndex, endIndex);
    // A signer dash-escapes each line starting with a dash as "- -"; the escape is removed.
    return removeLinebreaks(cropped.replaceAll("(?m)^- ", ""));
  }

  /**
   * Extracts the text between start and end markers and, additionally, checks if the first two
   * lines contain headers which will be removed if there are any found.
   * 
   * @param fullContent The full content of the signed part
   * @return The text between the inline encrypted signed message part, headers removed if found
   * @throws MessagingException Thrown on an error assembling the text content
   * @throws IOException Thrown on an error assembling the text content
   */
  private String getTextRemoveHeaders(final String fullContent)
      throws MessagingException, IOException {
    // The cropped text is parsed as a MIME part behind a synthetic Content-Type line, so armor
    // lines such as "Hash: SHA256" become MIME headers and only the text after the blank line is
    // returned. For example, "\r\nHash: SHA256\r\n\r\nHello\r\n" is cropped to "Hash:
    // SHA256\r\n\r\nHello", and the body read back is "Hello".
    final StringBuilder builder = new StringBuilder(fullContent.length());
    final ContentType contentType = new ContentType("text/plain");
    contentType.setParameter("charset", "UTF-8");
    builder.append("Content-Type");
    builder.append(": ");
    builder.append(contentType.toString());
    builder.append("\r\n");
    builder.append(getText(fullContent));

    // The bytes are encoded and declared as UTF-8 alike, so getContent decodes the text back
    // unchanged.
    final MimeBodyPart part = new MimeBodyPart(
        new ByteArrayInputStream(builder.toString().getBytes(Constants.UTF8_CHARSET)));
    return (String) part.getContent();
  }

  /**
   * Removes the line breaks from the beginning and the end of the given string.
   * 
   * @param str The string to process
   * @return The given string without additional line breaks
   */
  private String removeLinebreaks(final String str) {
    // Strips at most one line break at each end: "\r\nabc\n" becomes "abc", and "\n\nabc" becomes
    // "\nabc".
    if (str == null || str.length() == 0) {
      return str;
    }

    final int beginIndex;
    if (str.startsWith("\r\n")) {
      beginIndex = 2;
    } else if (str.charAt(0) == '\r' || str.charAt(0) == '\n') {
      beginIndex = 1;
    } else {
      beginIndex = 0;
    }

    final int endIndex;
    if (str.endsWith("\r\n")) {
      endIndex = str.length() - 2;
    } else if (str.charAt(str.length() - 1) == '\r' || str.charAt(str.length() - 1) == '\n') {
      endIndex = str.length() - 1;
    } else {
      endIndex = str.length();
    }

    return str.substring(beginIndex, endIndex);
  }
}
