/*
 * Checks PGP signatures on received mail, both PGP/MIME multipart/signed bodies and, when inline
 * checking is on, clear-signed text/plain parts. The static helpers only detect a signature.
 * Validation goes through AMailValidator, which calls isSigned and then doValidate, and doValidate
 * runs a ValidateVisitor over the message. The visitor looks up the signer's key by key ID through
 * the configured retriever, reporting CAN_VALIDATE when a usable key exists and SIGNATURE when
 * that key verifies the signed bytes.
 */
package net.brilara.cryptography.mail.validate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Function;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;

import net.brilara.snotify.atlassian.common.Constants;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.enums.EValidationType;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.cryptography.mail.visitor.BaseMessageVisitor;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPCompressedData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPObjectFactory;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureList;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpMailValidator extends AMailValidator<PgpEncryptionKey> {

  private static final Logger log = LoggerFactory.getLogger(PgpMailValidator.class);

  /**
   * The setter accepts a retriever of any key type; getValidationKeyRetriever casts it to one
   * returning PGP public keys.
   */
  private Function<Long, ? extends ICryptographyKey<?>> validationKeyRetriever;
  /**
   * Off by default; while off, clear-signed text parts are neither detected nor validated.
   */
  private boolean checkInline;

  public PgpMailValidator(final Session session) {
    super(session);
  }

  public static final boolean isMessageSigned(final Message message) {
    // Detection needs the content type of a MimePart, so any other Message kind counts as
    // unsigned.
    if (!(message instanceof MimeMessage)) {
      log.debug("Message is not a MIME message, so can't be PGP signed. Encountered message class: {}",
          message.getClass());
      return false;
    }

    return PgpMailValidator.isSigned((MimePart) message);
  }

  private static final boolean isSigned(final MimePart part) {
    try {
      // Both must hold: multipart/signed and a protocol of application/pgp-signature, compared
      // case-insensitively; an S/MIME mail with protocol application/pkcs7-signature gives false.
      final ContentType type = new ContentType(part.getContentType());
      if (!type.match("multipart/signed")) {
        return false;
      }

      final String protocol = type.getParameter("protocol");
      return (protocol != null) && protocol.equalsIgnoreCase("application/pgp-signature");
    } catch (final MessagingException e) {
      // An unparsable content type is logged and treated as unsigned rather than thrown.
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

    // A one-element array lets the anonymous visitor set a flag that this method reads afterwards,
    // since a captured local can't be reassigned.
    final boolean[] signed = new boolean[1];

    BaseMessageVisitor visitor = new BaseMessageVisitor() {
      @Override
      public void visit(final MimePart part) throws Exception {
        if (signed[0]) {
          // don't visit further if match before
          return;
        }

        // Only the very start of a text/plain body is tested, so text with anything before the
        // marker is not detected; other parts are handed to the base visitor.
        if (part.isMimeType("text/plain")) {
          final Object content = part.getContent();
          signed[0] = (content instanceof String) &&
              ((String) content).startsWith("-----BEGIN PGP SIGNED MESSAGE-----");
        } else {
          super.visit(part);
        }
      }
    };

    // A failure while walking the message is logged, and whatever was found before it is returned.
    try {
      visitor.visit((MimeMessage) message);
    } catch (final Exception e) {
      log.error(e.getMessage(), e);
    }

    return signed[0];
  }

  /**
   * Validates the PGP signatures of a message with the keys the retriever gives for their key IDs.
   * The result comes from the last signed part visited.
   */
  protected static class ValidateVisitor extends BaseMessageVisitor {

    private final Function<Long, ? extends ICryptographyKey<PGPPublicKey>> keyRetriever;
    private final boolean checkInline;
    private final Set<EValidationType> result = EnumSet.noneOf(EValidationType.class);

    public ValidateVisitor(final Function<Long, ? extends ICryptographyKey<PGPPublicKey>> keyRetriever,
        final Session session, final boolean checkInline) {
      // The session is taken as callers pass it; validating needs none.
      this.keyRetriever = keyRetriever;
      this.checkInline = checkInline;
    }

    @Override
    protected void reset() {
      super.reset();
      this.result.clear();
    }

    @Override
    public void visit(final MimeMultipart multi) throws Exception {
      final ContentType type = new ContentType(multi.getContentType());
      log.trace("MIME type: {}", type);
      // Only PGP/MIME signed bodies are checked here; every multipart, checked or not, is still
      // passed to the base visitor afterwards.
      if (type.match("multipart/signed") &&
          "application/pgp-signature".equalsIgnoreCase(type.getParameter("protocol"))) {
        log.debug("Found '{}' content.", type);

        // The earlier result is cleared before the sanity check, so a malformed signed multipart
        // leaves an empty result even if an earlier part had passed.
        this.result.clear();
        if (this.sanityCheck(multi)) {
          this.result.addAll(this.validate(multi));
        }
      }

      super.visit(multi);
    }

    @Override
    public void visit(final MimePart part) throws Exception {
      // Runs only with inline checking on and only for a text/plain string starting with the
      // clear-sign marker.
      if (this.checkInline && part.isMimeType("text/plain")) {
        final Object content = part.getContent();
        if ((content instanceof String) &&
            ((String) content).startsWith("-----BEGIN PGP SIGNED MESSAGE-----")) {
          this.result.clear();
          this.result.addAll(this.validate(part));
        }
      }

      super.visit(part);
    }

    private boolean sanityCheck(final MimeMultipart mp) throws MessagingException {
      // PGP/MIME expects exactly the content part followed by the signature part; any other layout
      // is rejected with a warning and adds nothing.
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

    private Set<EValidationType> validate(final MimeMultipart mp) throws Exception {
      log.debug("Validating message.");
      final MimeBodyPart contentPart = (MimeBodyPart) mp.getBodyPart(0);
      final MimeBodyPart sigPart = (MimeBodyPart) mp.getBodyPart(1);

      final ByteArrayOutputStream os = new ByteArrayOutputStream();
      // writeTo serializes the first part with its own MIME headers, since a PGP/MIME signature
      // covers the part headers as well as the body.
      contentPart.writeTo(os);
      final byte[] contentBytes = os.toByteArray();

      // The buffer is reused for the signature; contentBytes is already a separate copy made by
      // toByteArray.
      os.reset();

      // The decoded body of the signature part, without its MIME headers, is the signature.
      try (InputStream is = sigPart.getInputStream()) {
        is.transferTo(os);
      }
      final byte[] sigBytes = os.toByteArray();

      return this.validate(contentBytes, sigBytes);
    }

    private Set<EValidationType> validate(final MimePart part) throws Exception {
      log.debug("Validating inline message.");
      final String fullContent = (String) part.getContent();
      // A part without a signature marker, such as a truncated excerpt, has nothing to validate.
      if (!fullContent.contains("-----BEGIN PGP SIGNATURE-----")) {
        return EnumSet.noneOf(EValidationType.class);
      }
      final String signature = this.getSignature(fullContent);

      // The text is first tried MIME-decoded with the armor header lines stripped; only if that
      // gives no SIGNATURE is the raw text between the markers tried.
      final String text = this.getTextRemoveHeaders(fullContent);
      final Set<EValidationType> passed = this.validate(text.getBytes(), signature.getBytes());
      if (passed.contains(EValidationType.SIGNATURE)) {
        return passed;
      }

      // This attempt keeps the armor header lines in the signed text, and its result is returned
      // even if empty.
      final String plainText = this.getText(fullContent);
      return this.validate(plainText.getBytes(), signature.getBytes());
    }

    /**
     * A valid key for the signature's key ID gives CAN_VALIDATE; a signature it verifies gives
     * SIGNATURE as well.
     */
    private Set<EValidationType> validate(final byte[] data, final byte[] sig) throws Exception {
      final Set<EValidationType> passed = EnumSet.noneOf(EValidationType.class);
      // The key ID of the first signature packet picks the key; a blob with no signature packet
      // makes getKeyId throw PGPException, which propagates from here.
      final long keyId = getKeyId(sig);
      final ICryptographyKey<PGPPublicKey> key = this.keyRetriever.apply(keyId);
      // A missing key, an invalid key or one without a PGP public key all give an empty set, so
      // CAN_VALIDATE means a usable key was found.
      if ((key == null) || !key.isValid() || (key.getKey() == null)) {
        log.warn("Cannot verify PGP signature, as no public key was available for key ID {}.",
            PgpUtil.getPrettyId(keyId));
        return passed;
      }

      passed.add(EValidationType.CAN_VALIDATE);
      // A failed verification still returns CAN_VALIDATE, so callers can tell a bad signature from
      // an unknown signer.
      if (PgpUtil.verify(data, sig, key.getKey())) {
        passed.add(EValidationType.SIGNATURE);
      }
      return passed;
    }

    private static long getKeyId(final byte[] sig) throws IOException, PGPException {
      // getDecoderStream takes both ASCII-armored and binary input, so inline armored text and raw
      // MIME signature bytes share this path.
      try (InputStream is = PGPUtil.getDecoderStream(new ByteArrayInputStream(sig))) {
        PGPObjectFactory factory = new PGPObjectFactory(is, new BcKeyFingerprintCalculator());
        Object obj = factory.nextObject();
        // A compressed packet is opened one level, and the first object inside it is read instead.
        if (obj instanceof PGPCompressedData) {
          factory = new PGPObjectFactory(((PGPCompressedData) obj).getDataStream(),
              new BcKeyFingerprintCalculator());
          obj = factory.nextObject();
        }
        if ((obj instanceof PGPSignatureList) && !((PGPSignatureList) obj).isEmpty()) {
          return ((PGPSignatureList) obj).get(0).getKeyID();
        }
        throw new PGPException("No PGP signature found.");
      }
    }

    private String getText(final String fullContent) {
      // The cut starts right after the clear-sign marker, which callers have checked sits at index
      // 0; e.g. "-----BEGIN PGP SIGNED MESSAGE-----\nHash: SHA256\n\nhi\n-----BEGIN PGP
      // SIGNATURE-----..." slices to "\nHash: SHA256\n\nhi\n" and ends as "Hash: SHA256\n\nhi".
      final int startIndex = ("-----BEGIN PGP SIGNED MESSAGE-----").length();
      final int endIndex = fullContent.indexOf("-----BEGIN PGP SIGNATURE-----");
      final String cropped = fullContent.substring(startIndex, endIndex);
      // A signer dash-escapes each line starting with a dash as "- -"; the escape is removed.
      return this.removeLinebreaks(cropped.replaceAll("(?m)^- ", ""));
    }

    private String getTextRemoveHeaders(final String fullContent)
        throws MessagingException, IOException {
      // A Content-Type line is put before the cropped text and the whole is parsed as a MIME part,
      // so lines up to the first blank line become headers and are dropped; "Hash: SHA256\n\nhi"
      // returns "hi", decoded as UTF-8.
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
      // Takes everything from the signature marker to the end of the text, including anything
      // after the armored block.
      final int startSig = fullContent.indexOf("-----BEGIN PGP SIGNATURE-----");
      return fullContent.substring(startSig);
    }

    /**
     * Strips at most one line break from each end, counting \r\n as one; "\r\nabc\n" has length 6,
     * gives start 2 and end 5, so "abc".
     */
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

    public Set<EValidationType> getResult() {
      return this.result;
    }
  }

  @Override
  public Set<EValidationType> getValidationCapability() {
    // validate returns only these two types, and SIGNATURE only together with CAN_VALIDATE.
    return EnumSet.of(EValidationType.CAN_VALIDATE, EValidationType.SIGNATURE);
  }

  @Override
  public ECryptographyType getCryptography() {
    return ECryptographyType.PGP;
  }

  @Override
  protected boolean isSigned(final MimeMessage msg) {
    // Inline detection walks the whole message, so it runs only when inline checking is on and the
    // content-type check found no PGP/MIME signature.
    return PgpMailValidator.isMessageSigned(msg) ||
        (this.isCheckInline() && PgpMailValidator.isMessageSignedInline(msg));
  }

  @Override
  protected Set<EValidationType> doValidate(final MimeMessage msg) throws Exception {
    // A new visitor per message keeps the results of different messages apart.
    final ValidateVisitor visitor = new ValidateVisitor(this.getValidationKeyRetriever(), this.getSession(),
        this.isCheckInline());
    visitor.visit(msg);

    return visitor.getResult();
  }

  /**
   * @return the validationKeyRetriever
   */
  @SuppressWarnings("unchecked")
  public Function<Long, ICryptographyKey<PGPPublicKey>> getValidationKeyRetriever() {
    // Without a retriever, every lookup yields a new NOT_FOUND key rather than null.
    return (this.validationKeyRetriever == null) ?
        id -> new PgpValidationKey(EKeyValidity.NOT_FOUND) :
        (Function<Long, ICryptographyKey<PGPPublicKey>>) this.validationKeyRetriever;
  }

  /**
   * @param validationKeyRetriever the validationKeyRetriever to set
   */
  public void setValidationKeyRetriever(final Function<Long, ? extends ICryptographyKey<?>> validationKeyRetriever) {
    this.validationKeyRetriever = validationKeyRetriever;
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
