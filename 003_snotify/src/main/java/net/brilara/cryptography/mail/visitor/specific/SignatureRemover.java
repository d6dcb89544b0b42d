package net.brilara.cryptography.mail.visitor.specific;

import java.io.IOException;

import jakarta.mail.BodyPart;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimePart;

import net.brilara.cryptography.mail.visitor.ContentTypeVisitor;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1InputStream;
import net.brilara.thirdparty.org.bouncycastle.asn1.cms.ContentInfo;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMESigned;

/**
 * A mail part visitor to remove signatures, replacing the signed part with its signed content.
 */
public class SignatureRemover extends ContentTypeVisitor {
  @Override
  protected boolean isRelevant(final ContentType type) {
    // handleMultipart is not overridden, so a multipart/signed is handled in handlePart through
    // its enclosing part or the message itself.
    return type.match("multipart/signed") || type.match("application/pkcs7-mime")
        || type.match("application/x-pkcs7-mime");
  }

  @Override
  protected void handlePart(final MimePart part) throws Exception {
    getLogger().debug("Found '{}' content.", part.getContentType());
    if (part.isMimeType("multipart/signed")) {
      getLogger().info("Removing signature from message {}.", getMsgId());

      final Multipart mp = (Multipart) part.getContent();
      // The first body part of multipart/signed is the signed content. The second, the signature,
      // is dropped.
      final BodyPart contentPart = mp.getBodyPart(0);

      // The nested parts were already visited, so signatures inside the content were removed
      // before this one.
      removeSignature((MimeBodyPart) contentPart, part);
    } else {
      // pkcs7-mime parts that are not signed data, such as encrypted ones, are left unchanged.
      if (isOpaqueSignature(part)) {
        getLogger().info("Removing signature from message {}.", getMsgId());

        @SuppressWarnings("resource")
        final SMIMESigned smimeSigned = new SMIMESigned(part);
        final MimeBodyPart content = smimeSigned.getContent();

        removeSignature(content, part);
      }
    }
  }

  /**
   * Changes the given signature parent part to only contain the signed data.
   * 
   * @param contentPart The unsigned data
   * @param parentPart The parent of the signature
   * @throws MessagingException Thrown on an error within the message
   * @throws IOException Thrown on an error within the data
   */
  private void removeSignature(final MimeBodyPart contentPart, final MimePart parentPart)
      throws MessagingException, IOException {
    // No content disposition
    parentPart.setDisposition(null);
    // Drop the old transfer encoding
    parentPart.removeHeader("Content-Transfer-Encoding");
    // Set content
    parentPart.setContent(contentPart.getContent(), contentPart.getContentType());
    // Copy headers
    MessageUtil.copyAllHeaders(contentPart, parentPart);

    // Marks the message so that BaseMessageVisitor saves the changes after the walk.
    setChanged(true);
  }

  /**
   * Checks on opaque signatures.
   * 
   * @param part The parts to check
   * @return {@code true} if the part is an opaque signature, otherwise {@code false}
   */
  private boolean isOpaqueSignature(final MimePart part) throws IOException, MessagingException {
    final ContentType type = new ContentType(part.getContentType());
    final String smimeType = type.getParameter("smime-type");
    // A present smime-type decides on its own. The body is parsed only when the parameter is
    // missing.
    if (smimeType != null) {
      return smimeType.equalsIgnoreCase("signed-data");
    }
    return checkAsn1Type(part);
  }

  /**
   * Reads the input stream of the given part and checks if the ASN.1 type is a CMS signature.
   * 
   * @param part The part to check
   * @return {@code true} if the stream is signature content, otherwise false.
   * @throws IOException Thrown on an error within the stream
   * @throws MessagingException Thrown on an error within the message.
   */
  private boolean checkAsn1Type(final MimePart part) throws IOException, MessagingException {
    try (final ASN1InputStream is = new ASN1InputStream(part.getInputStream())) {
      final ContentInfo info = ContentInfo.getInstance(is.readObject());
      // This is the identifier of the CMS signed-data content type. Any other type, or a null
      // ContentInfo, means the part is not an opaque signature.
      return info != null && "1.2.840.113549.1.7.2".equals(info.getContentType().toString());
    }
  }
}
