/*
 * Signs an outgoing MIME message in place with S/MIME, using SHA256withRSA and the key's
 * certificate chain. sign builds a fresh generator for the key, then the opaque flag picks one of
 * two shapes. One is a multipart/signed whose first part is the original, readable content; the
 * other is a single encapsulated part whose signed data carries the content. Both paths wrap the
 * current content in a new body part, replace the message content and call saveChanges so the
 * headers match the new body.
 */
package net.brilara.cryptography.mail.sign;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import net.brilara.snotify.atlassian.common.Constants;
import net.brilara.cryptography.key.smime.SmimeSignKey;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1Encodable;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1EncodableVector;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1Sequence;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1Set;
import net.brilara.thirdparty.org.bouncycastle.asn1.DLSequence;
import net.brilara.thirdparty.org.bouncycastle.asn1.DLSet;
import net.brilara.thirdparty.org.bouncycastle.asn1.cms.Attribute;
import net.brilara.thirdparty.org.bouncycastle.asn1.cms.AttributeTable;
import net.brilara.thirdparty.org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import net.brilara.thirdparty.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaCertStore;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSAttributeTableGenerator;
import net.brilara.thirdparty.org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import net.brilara.thirdparty.org.bouncycastle.cms.SignerInfoGenerator;
import net.brilara.thirdparty.org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMEException;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMESignedGenerator;
import net.brilara.thirdparty.org.bouncycastle.operator.OperatorCreationException;
import net.brilara.thirdparty.org.bouncycastle.util.Store;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apart from the session passed to the base class, the opaque flag is the only state; sign reads
 * it on every call, so changing it affects only later calls.
 */
public class SmimeMailSigner extends AMailSigner<SmimeSignKey> {

  private static final Logger log = LoggerFactory.getLogger(SmimeMailSigner.class);

  /**
   * False by default, so messages get the multipart/signed form unless setOpaque(true) is called.
   */
  private boolean opaque;

  public SmimeMailSigner(final Session session) {
    super(session);
  }

  @Override
  protected void sign(final MimeMessage msg, final SmimeSignKey privateKey) throws IOException, MessagingException {
    log.debug("Signing message with msg ID: {}", msg.getMessageID());

    // The trace dumps serialize the whole message into memory, so they are built only when trace
    // logging is on.
    if (log.isTraceEnabled()) {
      ByteArrayOutputStream debugBaos = new ByteArrayOutputStream();
      msg.writeTo(debugBaos);
      log.trace("Original email:\n{}\n", debugBaos.toString());
    }

    // A new generator is made for each message, so no signer or certificate state carries over
    // between calls.
    final SMIMESignedGenerator gen = this.prepareGenerator(privateKey);

    if (this.isOpaque()) {
      this.signOpaque(msg, gen);
    } else {
      this.signNonOpaque(msg, gen);
    }

    log.debug("Successfully signed message with msg ID: {}", msg.getMessageID());

    if (log.isTraceEnabled()) {
      ByteArrayOutputStream debugBaos = new ByteArrayOutputStream();
      msg.writeTo(debugBaos);
      log.trace("Final email:\n{}\n", debugBaos.toString());
    }
  }

  /**
   * Signer info is added before the certificate store; certificate encoding and operator creation
   * failures are rethrown as MessagingException with the cause kept.
   */
  private SMIMESignedGenerator prepareGenerator(final SmimeSignKey privateKey) throws MessagingException {
    log.debug("Preparing S/MIME Signed generator.");

    SMIMESignedGenerator gen = new SMIMESignedGenerator();

    try {
      // The algorithm is fixed to SHA256withRSA whatever the key, and the signed attributes come
      // from createSignedAttrGenerator, so every signature carries the capabilities listed there.
      SignerInfoGenerator build = new JcaSimpleSignerInfoGeneratorBuilder()
          .setProvider(SecurityUtil.getProvider())
          .setSignedAttributeGenerator(this.createSignedAttrGenerator())
          .build("SHA256withRSA", privateKey.getKey(),
              privateKey.getPublicCert());
      gen.addSignerInfoGenerator(build);
    } catch (final CertificateEncodingException e) {
      throw new MessagingException("Could not read certificate. Error message: " + e.getMessage(),
          e);
    } catch (final OperatorCreationException e) {
      throw new MessagingException(
          "Failure creating signer information. Error message: " + e.getMessage(), e);
    }

    // The embedded chain starts with the signer's certificate, followed by the intermediates in
    // the order the key returns them, so a recipient can build the path from the mail alone.
    final ArrayList<X509Certificate> certChain = new ArrayList<X509Certificate>();
    certChain.add(privateKey.getPublicCert());
    certChain.addAll(privateKey.getIntermediateCerts());

    Store<?> certStore;
    try {
      certStore = new JcaCertStore(certChain);
    } catch (final CertificateEncodingException e) {
      throw new MessagingException("Could not read certificate. Error message: " + e.getMessage(),
          e);
    }

    gen.addCertificates(certStore);

    return gen;
  }

  /**
   * The supplied table holds only the capabilities attribute; the default generator adds its
   * standard signed attributes next to it when the signature is made.
   */
  private CMSAttributeTableGenerator createSignedAttrGenerator() {
    ASN1EncodableVector vector = new ASN1EncodableVector();
    vector.add(this.createSmimeCapabilities());
    final AttributeTable table = new AttributeTable(vector);
    final DefaultSignedAttributeTableGenerator generator =
        new DefaultSignedAttributeTableGenerator(table);
    return generator;
  }

  /**
   * The attribute value is a one-element SET holding a SEQUENCE of algorithm SEQUENCEs, each with
   * just an OID; list order is preference order, AES-256-GCM first and AES-128-CBC last.
   */
  private Attribute createSmimeCapabilities() {
    final List<ASN1Sequence> smimeCapas = new ArrayList<>();
    smimeCapas.add(new DLSequence(NISTObjectIdentifiers.id_aes256_GCM));
    smimeCapas.add(new DLSequence(NISTObjectIdentifiers.id_aes256_CBC));
    smimeCapas.add(new DLSequence(PKCSObjectIdentifiers.id_alg_AEADChaCha20Poly1305));
    smimeCapas.add(new DLSequence(NISTObjectIdentifiers.id_aes128_GCM));
    smimeCapas.add(new DLSequence(NISTObjectIdentifiers.id_aes128_CBC));
    final ASN1Set set = new DLSet(
        new DLSequence(smimeCapas.toArray(new ASN1Encodable[smimeCapas.size()])));
    return new Attribute(PKCSObjectIdentifiers.pkcs_9_at_smimeCapabilities, set);
  }

  private void signNonOpaque(final MimeMessage msg, final SMIMESignedGenerator gen)
      throws IOException, MessagingException {
    log.debug("Signing message in a non-opaque way.");

    MimeMultipart mm;
    try {
      // The current content and content type go into a new part, which becomes the signed first
      // part of the multipart/signed body.
      final MimeBodyPart part = new MimeBodyPart();
      part.setContent(msg.getContent(), msg.getContentType());
      MessageUtil.copyMatchingHeaders(msg, part, Constants.STRUCTURAL_MIME_HEADERS);
      // generate returns the two-part multipart/signed body: the content part and the detached
      // signature.
      mm = gen.generate(part);
    } catch (final SMIMEException e) {
      throw new MessagingException("Could not sign email. Error message: " + e.getMessage(), e);
    }

    // The structural headers described the unsigned body; they are removed before setContent so
    // none of their old values linger next to the new multipart when saveChanges runs.
    for (final String header : Constants.STRUCTURAL_MIME_HEADERS) {
      msg.removeHeader(header);
    }
    msg.setContent(mm);
    msg.saveChanges();
  }

  private void signOpaque(final MimeMessage msg, final SMIMESignedGenerator gen)
      throws MessagingException, IOException {
    log.debug("Signing message in an opaque way.");
    final MimeBodyPart toSign = new MimeBodyPart();
    toSign.setContent(msg.getContent(), msg.getContentType());
    MessageUtil.copyMatchingHeaders(msg, toSign, Constants.STRUCTURAL_MIME_HEADERS);
    MimeBodyPart signedPart;
    try {
      // generateEncapsulated returns one part whose signed data embeds the content, so a reader
      // needs S/MIME support to see the text.
      signedPart = gen.generateEncapsulated(toSign);
    } catch (final SMIMEException e) {
      throw new MessagingException("Could not sign email. Error message: " + e.getMessage(), e);
    }

    // The message object itself is kept and only its content and headers are taken from the
    // generated part, so callers holding the message see the signed result.
    msg.setContent(signedPart.getContent(), signedPart.getContentType());

    MessageUtil.copyAllHeaders(signedPart, msg);

    msg.saveChanges();
  }

  public boolean isOpaque() {
    return this.opaque;
  }

  public void setOpaque(final boolean opaque) {
    this.opaque = opaque;
  }
}
