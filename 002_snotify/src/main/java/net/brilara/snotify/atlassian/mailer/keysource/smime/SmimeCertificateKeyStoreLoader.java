/*
 * Looks up an encryption certificate for one recipient address in a Java key store and wraps it in
 * a SnotifySmimePublicKey tagged with the KEYSTORE source. It first asks SmimeUtil for a
 * certificate valid for encryption. If there is none, it fetches any certificate stored for the
 * address and builds a key from that, or a NOT_FOUND key when nothing is stored. Key store or
 * certificate errors during that second lookup produce an ERROR key instead of an exception.
 */
package net.brilara.snotify.atlassian.mailer.keysource.smime;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import net.brilara.snotify.atlassian.common.enums.EKeyPurpose;
import net.brilara.snotify.atlassian.common.enums.EKeySource;
import net.brilara.snotify.atlassian.common.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.key.publicly.SnotifySmimePublicKey;
import net.brilara.snotify.atlassian.common.util.SmimeUtil;
import net.brilara.snotify.atlassian.mailer.keysource.AKeyLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * loads S/MIME public key for a given email address
 */
public class SmimeCertificateKeyStoreLoader extends AKeyLoader<SnotifySmimePublicKey> {

  private static final Logger log = LoggerFactory.getLogger(SmimeCertificateKeyStoreLoader.class);

  private final KeyStore keyStore;

  private final String email;

  /**
   * @param keyStore an unlocked key store holding the certificate, must not be null
   * @param email recipient address of an outgoing email, must not be null
   */
  public SmimeCertificateKeyStoreLoader(final KeyStore keyStore, final String email) {
    super();
    this.keyStore = keyStore;
    this.email = email;
    // Both fields are assigned before the null checks, so a null argument throws
    // IllegalArgumentException after the assignment.
    if (keyStore == null)
      throw new IllegalArgumentException("Key Store must not be null.");
    if (email == null)
      throw new IllegalArgumentException("Email must not be null.");
  }

  @Override
  protected SnotifySmimePublicKey loadInternalKey() throws Exception {
    log.info("Looking up S/MIME certificate for email {} in key store.", getEmail());
    // The first pass accepts only a certificate that SmimeUtil judges valid for the ENCRYPTION
    // purpose. Exceptions from this call are not caught here and leave through the throws clause.
    X509Certificate certificate = SmimeUtil.getValidCertForEmail(getKeyStore(), getEmail(), EKeyPurpose.ENCRYPTION);
    if (certificate != null) {
      log.info("Found valid S/MIME certificate for email {} in key store.", getEmail());
      log.trace("Found certificate: {}", certificate);
      // The valid certificate is wrapped together with the email. The fallback below uses the
      // constructor without an email.
      SnotifySmimePublicKey key = new SnotifySmimePublicKey(certificate, getEmail());
      key.setKeySource(getKeySource());
      return key;
    }
    // The second pass ignores validity and takes any certificate for the address, so the result
    // reflects the stored certificate instead of a plain NOT_FOUND.
    try {
      certificate = SmimeUtil.getCertForEmail(getKeyStore(), getEmail());
    } catch (KeyStoreException | CertificateException e) {
      log.warn("Could not load certificate from key store for email " + getEmail() + ".", e);
      // Only KeyStoreException and CertificateException from the second lookup become an ERROR
      // key.
      return getValidityKey(EKeyValidity.ERROR);
    }
    log.info("Found no valid S/MIME certificate for email {} in key store.", getEmail());
    log.trace("Found certificate: {}", certificate);
    // A null certificate means the store holds nothing for this address, which yields NOT_FOUND.
    SnotifySmimePublicKey key = certificate == null
        ? new SnotifySmimePublicKey(EKeyValidity.NOT_FOUND)
        : new SnotifySmimePublicKey(certificate);
    key.setKeySource(getKeySource());
    return key;
  }

  @Override
  public EKeySource getKeySource() {
    return EKeySource.KEYSTORE;
  }

  @Override
  protected SnotifySmimePublicKey getValidityKey(EKeyValidity validity) {
    // Result keys built here carry the source through their constructor rather than through
    // setKeySource.
    return new SnotifySmimePublicKey(validity, getKeySource());
  }

  /**
   * @return an unlocked key store holding the certificate
   */
  public KeyStore getKeyStore() {
    return this.keyStore;
  }

  /**
   * @return recipient address of an outgoing email
   */
  public String getEmail() {
    return this.email;
  }

  @Override
  public String toString() {
    return "SmimeCertificateKeyStoreLoader [keyStore=" + keyStore + ", email=" + email + "]";
  }

}
