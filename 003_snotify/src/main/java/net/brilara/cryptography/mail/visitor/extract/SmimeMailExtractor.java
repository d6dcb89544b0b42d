/*
 * Finds the sender's S/MIME encryption certificate among the certificates carried in a signed
 * message. extract walks the message with a fresh ExtractVisitor. For each signed structure the
 * visitor loads the certificates into a key store and picks a valid encryption certificate for the
 * sender's email. The result becomes a SmimeEncryptionKey with source EMAIL, or null, which the
 * base class turns into a NOT_FOUND key.
 */
package net.brilara.cryptography.mail.visitor.extract;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.mail.validate.SmimeMailValidator;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMESigned;
import net.brilara.thirdparty.org.bouncycastle.util.Store;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts the sender's S/MIME encryption certificate from the certificates of a signed message.
 */
public class SmimeMailExtractor extends AMailExtractor<SmimeEncryptionKey> {

  private static final Logger log = LoggerFactory.getLogger(SmimeMailExtractor.class);

  public SmimeMailExtractor(final Session session) {
    super(session);
  }

  @Override
  protected SmimeEncryptionKey extract(final MimeMessage msg, final String email) throws Exception {
    // A new visitor per call, so a certificate from one message never leaks into another.
    final ExtractVisitor visitor = new ExtractVisitor(email);
    visitor.visit(msg);
    final X509Certificate cert = visitor.getCertificate();
    // No usable certificate in any signed part: null, which the base turns into a NOT_FOUND
    // placeholder key.
    if (cert == null) {
      return null;
    }
    // Passing the email makes the key INVALID when the certificate does not match it; otherwise
    // its dates are checked.
    final SmimeEncryptionKey key = new SmimeEncryptionKey(cert, email);
    // The key source is set explicitly because this constructor does not take one.
    key.setKeySource(EKeySource.EMAIL);
    return key;
  }

  @Override
  protected SmimeEncryptionKey getValidityKey(final EKeyValidity validity) {
    // Placeholder for the base class, carrying only a validity and the EMAIL source.
    return new SmimeEncryptionKey(validity, EKeySource.EMAIL);
  }

  /**
   * Only handle is overridden; locating the signed content is left to the inherited visitor.
   */
  private static final class ExtractVisitor extends SmimeMailValidator.Visitor {
    private final String email;
    private X509Certificate cert;

    public ExtractVisitor(final String email) {
      this.email = email;
    }

    @Override
    public void handle(final SMIMESigned signed) throws Exception {
      log.debug("Extracting public key for email: {}", email);
      final Store<X509CertificateHolder> certificateHolders = signed.getCertificates();
      // The embedded certificates are loaded into a PKCS12 key store so they can be looked
      // up by email address and encryption purpose. cert stays or becomes null when nothing
      // matches, and each handled part overwrites the previous result.
      final KeyStore keyStore = SmimeUtil.convertToKeyStore(certificateHolders, "PKCS12", null);
      // Asks for the ENCRYPTION purpose because the result becomes an encryption key, not a
      // signing key.
      cert = SmimeUtil.getValidCertForEmail(keyStore, email, EKeyPurpose.ENCRYPTION);
    }

    public X509Certificate getCertificate() {
      return cert;
    }
  }
}
