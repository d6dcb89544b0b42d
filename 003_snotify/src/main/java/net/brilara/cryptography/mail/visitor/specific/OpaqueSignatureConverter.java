package net.brilara.cryptography.mail.visitor.specific;

import java.io.IOException;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;
import jakarta.mail.util.ByteArrayDataSource;

import net.brilara.cryptography.mail.visitor.ContentTypeVisitor;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1InputStream;
import net.brilara.thirdparty.org.bouncycastle.asn1.cms.ContentInfo;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMESigned;

/**
 * A {@link IMessageVisitor} implementation to convert opaque S/MIME signatures into clear
 * signatures.
 */
public class OpaqueSignatureConverter extends ContentTypeVisitor {
  /** The header to mark the part as converted */
  private static final String SIGNATURE_CONVERTED_HEADER = "X-Snotify-Signature-Converted";

  @Override
  protected boolean isRelevant(final ContentType type) {
    return type.match("application/pkcs7-mime") || type.match("application/x-pkcs7-mime");
  }

  @Override
  @SuppressWarnings("resource")
  protected void handlePart(final MimePart part) throws Exception {
    // The signature part built below keeps the pkcs7-mime type and carries this header, so a later
    // visit skips it instead of wrapping it again.
    if (Boolean.parseBoolean(part.getHeader(SIGNATURE_CONVERTED_HEADER, null))) {
      getLogger().info("Opaque signature already converted in message with ID: {}", getMsgId());
      return;
    }

    final ContentType type = new ContentType(part.getContentType());
    getLogger().debug("Found '{}' content.", type);

    final String smimeType = type.getParameter("smime-type");
    // An smime-type other than signed-data, such as enveloped-data, is left alone. When the
    // parameter is missing or says signed-data, the ASN.1 check must still pass.
    if (smimeType != null && !"signed-data".equalsIgnoreCase(smimeType)) {
      return;
    } else if (!checkAsn1Type(part)) {
      return;
    }

    getLogger().info("Converting opaque signature from message {} into clear signature.",
        getMsgId());

    final SMIMESigned smimeSigned = new SMIMESigned(part);

    // The encapsulated content becomes the first body part of the new multipart/signed.
    final MimeBodyPart contentPart = smimeSigned.getContent();
    final MimeBodyPart signaturePart = new MimeBodyPart();
    signaturePart.setDisposition(part.getDisposition());
    signaturePart.setFileName(part.getFileName());
    signaturePart.setHeader("Content-Transfer-Encoding",
        part.getHeader("Content-Transfer-Encoding", null));
    signaturePart.setHeader(SIGNATURE_CONVERTED_HEADER, Boolean.TRUE.toString());
    // The signature part keeps the whole original signed-data blob under its original content
    // type, disposition, file name and transfer encoding.
    final DataSource ds = new ByteArrayDataSource(part.getInputStream(), part.getContentType());
    signaturePart.setDataHandler(new DataHandler(ds));

    final String protocol = type.getBaseType();
    // The protocol parameter repeats the original base type, for example application/pkcs7-mime.
    final MimeMultipart mp = new MimeMultipart("signed; protocol=\"" + protocol + "\"");
    // Content comes before the signature, the order multipart/signed requires.
    mp.addBodyPart(contentPart);
    mp.addBodyPart(signaturePart);

    // The disposition now lives on the signature part, so the wrapping part drops it.
    part.setDisposition(null);
    part.setContent(mp);

    setChanged(true);
  }

  /**
   * Reads the input stream of the given part and checks if the ASN.1 type is a CMS
   * signature.
   * 
   * @param part The part to check
   * @return {@code true} if the stream is signature content, otherwise false.
   * @throws IOException Thrown on an error within the stream
   * @throws MessagingException Thrown on an error within the message.
   */
  private boolean checkAsn1Type(final MimePart part) throws IOException, MessagingException {
    try (final ASN1InputStream is = new ASN1InputStream(part.getInputStream())) {
      final ContentInfo info = ContentInfo.getInstance(is.readObject());
      // This is the identifier of the CMS signed-data content type. A null ContentInfo counts as
      // no signature.
      return info != null && "1.2.840.113549.1.7.2".equals(info.getContentType().toString());
    }
  }
}
