package net.brilara.cryptography.mail.visitor.specific;

import java.io.IOException;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.ContentDisposition;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.mail.visitor.BaseMessageVisitor;
import net.brilara.cryptography.util.MessageUtil;

/**
 * A mail visitor to detect what cryptography method is used by the message.
 */
public class DetectCryptographyVisitor extends BaseMessageVisitor {
  /** The detected cryptography type */
  private ECryptographyType type = ECryptographyType.NONE;

  /** A flag indicating if inline encryption or signatures should be checked too */
  private boolean checkInline;

  /** File name pattern of PGP encrypted binary attachments, checked with inline checks; may be null */
  private String binaryRegex;

  /**
   * Default constructor.
   */
  public DetectCryptographyVisitor() {
    // Inline checks are off unless requested.
    this(false);
  }

  /**
   * Constructor to explicitly enable inline cryptography checks.
   * 
   * @param checkInline {@code true} to check for inline cryptography, otherwise {@code false}
   */
  public DetectCryptographyVisitor(final boolean checkInline) {
    setCheckInline(checkInline);
  }

  @Override
  public void visit(final MimeMessage msg) throws Exception {
    // super.visit calls reset(), so the detected type starts at NONE for every message.
    super.visit(msg);
    getLogger().debug("Cryptography type detected for message with ID {}: {}",
        MessageUtil.getMessageId(msg), this.type);
  }

  /**
   * Detects the cryptography type from the content type of the visited part.
   * 
   * @param part The part to visit
   * @throws Exception Thrown on an error while visiting the part
   */
  @Override
  public void visit(final MimePart part) throws Exception {
    // Nested parts are visited first, so the last match wins: later siblings override earlier
    // ones, and enclosing parts override nested ones.
    super.visit(part);

    final ContentType contentType = new ContentType(part.getContentType());
    getLogger().trace("MIME type: {}", contentType);

    // Only matches assign. A part that matches nothing keeps the type set by earlier parts.
    if (contentType.match("multipart/signed")) {
      handleSignedPart(contentType);
    } else if (contentType.match("application/pkcs7-mime")
        || contentType.match("application/x-pkcs7-mime")) {
      getLogger().debug("PKCS7 content found: {}", contentType);
      this.type = ECryptographyType.SMIME;
    } else if (contentType.match("application/pgp-encrypted")) {
      getLogger().debug("Encrypted content found: {}", contentType);
      this.type = ECryptographyType.PGP;
    } else if (isCheckInline()) {
      if (isInlineEncryptedSigned(part)) {
        getLogger().debug("Secured inline text found.");
        this.type = ECryptographyType.PGP;
      } else if (isInlineAttachment(part)) {
        getLogger().debug("Encrypted inline attachment found.");
        this.type = ECryptographyType.PGP;
      }
    }
  }

  /**
   * Checks the cryptography type used in the signed part and sets the detected cryptography type
   * accordingly.
   * 
   * @param contentType The content type of the part
   */
  private void handleSignedPart(final ContentType contentType) {
    getLogger().debug("Signed content found: {}", contentType);

    // The protocol parameter names the signature format. A missing or unknown value leaves the
    // type unchanged.
    final String protocol = contentType.getParameter("protocol");
    if (protocol != null) {
      if (protocol.equalsIgnoreCase("application/pgp-signature")) {
        this.type = ECryptographyType.PGP;
      } else if (protocol.equalsIgnoreCase("application/pkcs7-signature")
          || protocol.equalsIgnoreCase("application/x-pkcs7-signature")) {
        this.type = ECryptographyType.SMIME;
      }
    }

    // Warns only if nothing was detected so far in this message. A type already set by a nested
    // part suppresses the warning.
    if (this.type == ECryptographyType.NONE) {
      getLogger().warn("Signed content found, but cannot determine what cryptographic method was "
          + "used. Content type: {}", contentType);
    }
  }

  /**
   * Checks if the given message is a secured inline text message.
   * 
   * @param part The part to check
   * @return {@code true} if the part contains inline cryptography, otherwise {@code false}
   * @throws MessagingException Thrown on an error in the message
   * @throws IOException Thrown on an error in the payload part
   */
  private boolean isInlineEncryptedSigned(final MimePart part)
      throws MessagingException, IOException {
    if (part.isMimeType("text/plain")) {
      // For text/plain the content is expected to be a String.
      final String content = (String) part.getContent();
      // Only a marker at the very start counts, so leading whitespace or text before the armor
      // does not match.
      if (content.startsWith("-----BEGIN PGP MESSAGE-----")) {
        return true;
      } else if (content.startsWith("-----BEGIN PGP SIGNED MESSAGE-----")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if the given part is an inline attachment.
   * 
   * @param part The part to check
   * @return {@code true} if the part is an attachment type part, otherwise {@code false}
   * @throws MessagingException Thrown on an error in the message
   */
  private boolean isInlineAttachment(final MimePart part) throws MessagingException {
    // When the header is absent, getDisposition gives null, and this comparison treats that as not
    // an attachment.
    if ("attachment".equalsIgnoreCase(part.getDisposition())) {
      final ContentDisposition contentDisposition =
          new ContentDisposition(part.getHeader("Content-Disposition", null));
      final String filename = contentDisposition.getParameter("filename");
      // The extension check is case sensitive, so "file.PGP" does not match.
      return filename != null && (filename.endsWith(".pgp")
          || (this.binaryRegex != null && filename.matches(this.binaryRegex)));
    }
    return false;
  }

  /**
   * Gets the detected cryptography type.
   * 
   * @return The detected cryptography type
   */
  public ECryptographyType getType() {
    return this.type;
  }

  /**
   * Gets the detected cryptography type.
   * 
   * @return The detected cryptography type
   */
  public ECryptographyType getResult() {
    return getType();
  }

  /**
   * Resets this detector. After calling the Cryptography type will always be {@link ECryptographyType#NONE}, no matter what was
   * detected before the call.
   */
  @Override
  public void reset() {
    this.type = ECryptographyType.NONE;
  }

  public boolean isCheckInline() {
    return checkInline;
  }

  public void setCheckInline(final boolean checkInline) {
    this.checkInline = checkInline;
  }

  public void setBinaryRegex(final String binaryRegex) {
    this.binaryRegex = binaryRegex;
  }
}
