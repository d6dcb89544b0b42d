package net.brilara.snotify.atlassian.mailer.validate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Function;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

import net.brilara.snotify.atlassian.common.Constants;
import net.brilara.snotify.atlassian.common.enums.EKeySource;
import net.brilara.snotify.atlassian.common.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.enums.EValidationType;
import net.brilara.snotify.atlassian.common.security.key.publicly.SnotifyPgpPublicKey;
import net.brilara.snotify.atlassian.common.util.PgpUtil;
import net.brilara.snotify.atlassian.mailer.visitor.BaseMessageVisitor;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpMailValidator extends AMailValidator<SnotifyPgpPublicKey> {

  private static final Logger log = LoggerFactory.getLogger(PgpMailValidator.class);

  private Function<String, SnotifyPgpPublicKey> publicKeyRetriever;
  private boolean checkInline;

  public static final boolean isMessageSigned(final Message message) {
    if (!(message instanceof MimeMessage)) {
      log.debug("Message is not a MIME message, so can't be PGP signed. Encountered message class: {}",
          message.getClass());
      return false;
    }

    return PgpMailValidator.isSigned((MimePart) message);
  }

  private static final boolean isSigned(final MimePart part) {
    try {
      final ContentType type = new ContentType(part.getContentType());
      if (!type.match("multipart/signed")) {
        return false;
      }

      final String protocol = type.getParameter("protocol");
      return (protocol != null) && protocol.equalsIgnoreCase("application/pgp-signature");
    } catch (final MessagingException e) {
      log.error(e.getMessage(), e);
    }

    return false;
  }

  public static final boolean isMessageSignedInline(final Message message) {
    if (!(message instanceof MimeMessage)) {
      log.debug("Message is not a MIME message, so can't be PGP signed. Encountered message class: {}",
          message.getClass());
      return false;
    }

    final boolean[] signed = new boolean[1];

    BaseMessageVisitor visitor = new BaseMessageVisitor() {
      @Override
      public void visit(final MimePart part) throws Exception {
        if (signed[0]) {
          // don't visit further if match before
          return;
        }

        if (part.isMimeType("text/plain")) {
          final Object content = part.getContent();
          signed[0] = (content instanceof String) &&
              ((String) content).startsWith("-----BEGIN PGP SIGNED MESSAGE-----");
        } else {
          super.visit(part);
        }
      }
    };

    try {
      visitor.visit((MimeMessage) message);
    } catch (final Exception e) {
      log.error(e.getMessage(), e);
    }

    return signed[0];
  }

  private static final class ValidateVisitor extends BaseMessageVisitor {

    private final Set<EValidationType> validations;
    private final String email;
    private final boolean checkInline;
    private PGPPublicKeyRing ring;
    private boolean valid;

    public ValidateVisitor(final Set<EValidationType> validations, final String email,
        final PGPPublicKeyRing ring, final boolean checkInline) {
      this.validations = validations;
      this.email = email;
      this.ring = ring;
      this.checkInline = checkInline;
      this.valid = false;
    }

    @Override
    public void visit(final MimeMessage msg) throws Exception {
      log.debug("Validation types desired: {}", this.validations);

      if (this.ring == null) {
        final ExtractVisitor extractVisitor = new ExtractVisitor(this.email);
        extractVisitor.visit(msg);
        this.ring = extractVisitor.getKeyRing();
      }

      if (this.validations.contains(EValidationType.CAN_VALIDATE) &&
          (this.validations.size() == 1)) {
        this.valid = this.ring != null;
      } else if (this.ring == null) {
        log.warn("Cannot verify PGP signature, as no public key was available.");
      } else {
        super.visit(msg);
      }
    }

    @Override
    public void visit(final MimeMultipart multi) throws Exception {
      if (this.validations.contains(EValidationType.SIGNATURE)) {
        final ContentType type = new ContentType(multi.getContentType());
        log.trace("MIME type: {}", type);
        if (type.match("multipart/signed") &&
            "application/pgp-signature".equalsIgnoreCase(type.getParameter("protocol"))) {
          log.debug("Found '{}' content.", type);

          if (this.sanityCheck(multi)) {
            this.valid = this.validate(multi);
          } else {
            this.valid = false;
          }
        }
      }

      super.visit(multi);
    }

    @Override
    public void visit(final MimePart part) throws Exception {
      if (this.checkInline && this.validations.contains(EValidationType.SIGNATURE) &&
          part.isMimeType("text/plain")) {
        final Object content = part.getContent();
        if ((content instanceof String) &&
            ((String) content).startsWith("-----BEGIN PGP SIGNED MESSAGE-----")) {
          this.valid = this.validate(part);
        }
      }

      super.visit(part);
    }

    private boolean sanityCheck(final MimeMultipart mp) throws MessagingException {
      if (mp.getCount() != 2) {
        log.warn("PGP signature does not have expected part count. Two expected, but found: {}",
            mp.getCount());
        return false;
      }

      if (!mp.getBodyPart(1).isMimeType("application/pgp-signature")) {
        log.warn("PGP signature does not have expected content type. Found: {}",
            mp.getBodyPart(1).getContentType());
        return false;
      }

      log.debug("Sanity check of PGP signature successful.");
      return true;
    }

    private boolean validate(final MimeMultipart mp) throws Exception {
      log.debug("Validating message.");
      final MimeBodyPart contentPart = (MimeBodyPart) mp.getBodyPart(0);
      final MimeBodyPart sigPart = (MimeBodyPart) mp.getBodyPart(1);

      final ByteArrayOutputStream os = new ByteArrayOutputStream();
      contentPart.writeTo(os);
      final byte[] contentBytes = os.toByteArray();

      os.reset();

      sigPart.writeTo(os);
      final byte[] sigBytes = os.toByteArray();

      return PgpUtil.verify(contentBytes, sigBytes, this.ring.getPublicKey());
    }

    private boolean validate(final MimePart part) throws Exception {
      log.debug("Validating inline message.");
      final String fullContent = (String) part.getContent();
      final String signature = this.getSignature(fullContent);

      final String text = this.getTextRemoveHeaders(fullContent);
      if (PgpUtil.verify(text.getBytes(), signature.getBytes(), this.ring.getPublicKey())) {
        return true;
      }

      final String plainText = this.getText(fullContent);
      return PgpUtil.verify(plainText.getBytes(), signature.getBytes(), this.ring.getPublicKey());
    }

    private String getText(final String fullContent) {
      final int startIndex = ("-----BEGIN PGP SIGNED MESSAGE-----").length();
      final int endIndex = fullContent.indexOf("-----BEGIN PGP SIGNATURE-----");
      final String cropped = fullContent.substring(startIndex, endIndex);
      return this.removeLinebreaks(cropped);
    }

    private String getTextRemoveHeaders(final String fullContent)
        throws MessagingException, IOException {
      final StringBuilder builder = new StringBuilder(fullContent.length());
      final ContentType contentType = new ContentType("text/plain");
      contentType.setParameter("charset", "UTF-8");
      builder.append("Content-Type");
      builder.append(": ");
      builder.append(contentType.toString());
      builder.append("\r\n");
      builder.append(this.getText(fullContent));
      final MimeBodyPart part =
          new MimeBodyPart(new ByteArrayInputStream(builder.toString().getBytes(Constants.UTF8_CHARSET)));
      return (String) part.getContent();
    }

    private String getSignature(final String fullContent) {
      final int startSig = fullContent.indexOf("-----BEGIN PGP SIGNATURE-----");
      return fullContent.substring(startSig);
    }

    private String removeLinebreaks(final String str) {
      if ((str == null) || (str.length() == 0)) {
        return str;
      }

      int start;
      if (str.startsWith("\r\n")) {
        start = 2;
      } else if ((str.charAt(0) == '\r') || (str.charAt(0) == '\n')) {
        start = 1;
      } else {
        start = 0;
      }

      int end;
      if (str.endsWith("\r\n")) {
        end = str.length() - 2;
      } else if ((str.charAt(str.length() - 1) == '\r') || (str.charAt(str.length() - 1) == '\n')) {
        end = str.length() - 1;
      } else {
        end = str.length();
      }

      return str.substring(start, end);
    }

    public boolean isValid() {
      return this.valid;
    }
  }

  private static final class ExtractVisitor extends BaseMessageVisitor {

    private final String email;
    private PGPPublicKeyRing ring;

    public ExtractVisitor(final String email) {
      this.email = email;
    }

    @Override
    public void visit(final MimePart part) throws Exception {
      super.visit(part);

      final ContentType type = new ContentType(part.getContentType());
      log.trace("MIME type: {}", type);

      if (type.match("application/pgp-keys") || this.isKeyAttachment(part)) {
        log.debug("Extracting public key for email: {}", this.email);

        final PGPPublicKeyRingCollection keys = PgpUtil.loadPublicKeys(part.getInputStream());
        this.ring = PgpUtil.getKeysForEmail(keys, this.email);
      }
    }

    private boolean isKeyAttachment(final MimePart part) throws MessagingException {
      final String disposition = part.getDisposition();
      if ((disposition == null) || !disposition.equalsIgnoreCase("attachment")) {
        return false;
      }

      final String fileName = part.getFileName();
      if ((fileName == null) || !fileName.endsWith(".asc")) {
        return false;
      }

      if (part.isMimeType("application/pgp-encrypted") || part.isMimeType("application/pgp-signature")) {
        return false;
      }

      return true;
    }

    public PGPPublicKeyRing getKeyRing() {
      return this.ring;
    }
  }

  @Override
  public Set<EValidationType> getValidationCapability() {
    return EnumSet.of(EValidationType.CAN_VALIDATE, EValidationType.SIGNATURE);
  }

  @Override
  protected SnotifyPgpPublicKey getValidityKey(final EKeyValidity valid) {
    return new SnotifyPgpPublicKey(valid, EKeySource.EMAIL);
  }

  @Override
  protected boolean isSigned(final MimeMessage msg) {
    return PgpMailValidator.isMessageSigned(msg) ||
        (this.isCheckInline() && PgpMailValidator.isMessageSignedInline(msg));
  }

  @Override
  protected boolean validate(final MimeMessage msg, final Set<EValidationType> validations,
      final String email) throws Exception {
    final SnotifyPgpPublicKey publicKey = this.getPublicKeyRetriever().apply(email);

    final ValidateVisitor visitor = new ValidateVisitor(validations, email,
        publicKey.isValid() ? publicKey.getKeyRing() : null, this.isCheckInline());
    visitor.visit(msg);

    return visitor.isValid();
  }

  @Override
  protected SnotifyPgpPublicKey extract(final MimeMessage msg, final String email)
      throws Exception {
    final ExtractVisitor visitor = new ExtractVisitor(email);
    visitor.visit(msg);
    final PGPPublicKeyRing ring = visitor.getKeyRing();
    if (ring == null) {
      return this.getValidityKey(EKeyValidity.NOT_FOUND);
    }

    final SnotifyPgpPublicKey key = new SnotifyPgpPublicKey(ring, email);
    key.setKeySource(EKeySource.EMAIL);
    return key;
  }

  /**
   * @return the publicKeyRetriever
   */
  public Function<String, SnotifyPgpPublicKey> getPublicKeyRetriever() {
    return (this.publicKeyRetriever == null) ?
        s -> new SnotifyPgpPublicKey(EKeyValidity.NOT_FOUND) :
        this.publicKeyRetriever;
  }

  /**
   * @param publicKeyRetriever the publicKeyRetriever to set
   */
  public void setPublicKeyRetriever(final Function<String, SnotifyPgpPublicKey> publicKeyRetriever) {
    this.publicKeyRetriever = publicKeyRetriever;
  }

  /**
   * @return the checkInline
   */
  public boolean isCheckInline() {
    return this.checkInline;
  }

  /**
   * @param checkInline the checkInline to set
   */
  public void setCheckInline(final boolean checkInline) {
    this.checkInline = checkInline;
  }

}
