/*
 * Finds a sender's signing material in a Java key store. It takes a certificate that SmimeUtil
 * judges valid for signing for the email, plus the private key recovered with the given password.
 * These are combined into a SnotifySmimeSignKey, and then its intermediate certificates are
 * collected. The chain stored under the certificate's alias is used when it has more than one
 * entry. Otherwise the issuers are found by walking subject and issuer names across the store. Any
 * exception in either step turns the whole result into an ERROR key.
 */
package net.brilara.snotify.atlassian.mailer.keysource.smime;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import net.brilara.snotify.atlassian.common.enums.EKeyPurpose;
import net.brilara.snotify.atlassian.common.enums.EKeySource;
import net.brilara.snotify.atlassian.common.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.key.secret.SnotifySmimeSignKey;
import net.brilara.snotify.atlassian.common.util.SmimeUtil;
import net.brilara.snotify.atlassian.mailer.keysource.AKeyLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * loads private key and an optional certificate path for a given sender email
 */
public class SmimeSignKeyStoreLoader extends AKeyLoader<SnotifySmimeSignKey> {

  private static final Logger log = LoggerFactory.getLogger(SmimeSignKeyStoreLoader.class);

  private final KeyStore keyStore;

  private final String email;

  /**
   * This password is passed unchanged to SmimeUtil when recovering the private key. It is not
   * checked for null.
   */
  private final char[] password;

  /**
   * @param keyStore an unlocked key store holding the private key and any intermediate certificates,
   *          must not be null
   * @param email    sender address of an outgoing email, must not be null
   */
  public SmimeSignKeyStoreLoader(final KeyStore keyStore, final char[] password, final String email) {
    // The fields are assigned before the null checks. The password is not validated.
    this.keyStore = keyStore;
    this.email = email;
    this.password = password;
    if (keyStore == null)
      throw new IllegalArgumentException("Key Store must not be null.");
    if (email == null)
      throw new IllegalArgumentException("Email must not be null.");
  }

  @Override
  protected SnotifySmimeSignKey loadInternalKey() throws Exception {
    log.debug("Looking up private key for email: {}", getEmail());
    try {
      // buildCertChain mutates the key returned here by adding to its intermediate list.
      SnotifySmimeSignKey key = getValidKey();
      buildCertChain(key);
      return key;
    } catch (Exception e) {
      // Because all exceptions are caught, a key that was found but whose chain lookup failed is
      // still returned as ERROR.
      log.error("Could not load private key. Error message: " + e.getMessage(), e);
      return getValidityKey(EKeyValidity.ERROR);
    }
  }

  private SnotifySmimeSignKey getValidKey() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
    X509Certificate cert = SmimeUtil.getValidCertForEmail(getKeyStore(), getEmail(), EKeyPurpose.SIGNING);
    PrivateKey privateKey = SmimeUtil.getPrivateKeyForCert(getKeyStore(), cert, password);
    // The private key is looked up even when no certificate was found. A key is returned only when
    // both are present.
    if (cert != null && privateKey != null) {
      log.info("Found valid signing key for {}.", getEmail());
      log.trace("Used private key algorithm: {}", privateKey.getAlgorithm());
      log.trace("Used certificate: {}", cert);
      SnotifySmimeSignKey snotifyKey = new SnotifySmimeSignKey(privateKey, cert);
      snotifyKey.setKeySource(EKeySource.KEYSTORE);
      return snotifyKey;
    }
    log.info("Found no valid certificate or private key for email {} in key store.", getEmail());
    return getValidityKey(EKeyValidity.NOT_FOUND);
  }

  private void buildCertChain(SnotifySmimeSignKey key) throws KeyStoreException {
    // NOT_FOUND keys returned by getValidKey skip chain building.
    if (!key.isValid()) {
      return;
    }
    log.debug("Looking up intermediate certificates.");
    X509Certificate publicCert = key.getPublicCert();
    String alias = getKeyStore().getCertificateAlias(publicCert);
    Certificate[] chain = getKeyStore().getCertificateChain(alias);
    // Index 0 is treated as the signing certificate itself, and indexes 1 to length-2 are added
    // unconditionally. For a chain of leaf, intermediate and root, the intermediate is added, and
    // the root is skipped when it is self-signed.
    if (chain != null && chain.length > 1) {
      log.debug("Found {} intermediate certificate(s).", chain.length - 2);
      for (int i = 1; i < chain.length - 1; i++) {
        key.getIntermediateCerts().add((X509Certificate) chain[i]);
      }
      // the last certificate of the chain is only added if it is not a self-signed root
      X509Certificate lastCert = (X509Certificate) chain[chain.length - 1];
      // A certificate counts as self-signed when its subject and issuer names are equal.
      if (!lastCert.getSubjectX500Principal().equals(lastCert.getIssuerX500Principal())) {
        key.getIntermediateCerts().add(lastCert);
      }
      log.trace("Found intermediate certificates: {}", key.getIntermediateCerts());
      return;
    }
    // The listing runs only at trace level. It casts every store entry to X509Certificate.
    if (log.isTraceEnabled()) {
      log.trace("Listing all certificates in key store.");
      Enumeration<String> ksAliases = getKeyStore().aliases();
      while (ksAliases.hasMoreElements()) {
        String ksAlias = ksAliases.nextElement();
        X509Certificate certCandidate = (X509Certificate) getKeyStore().getCertificate(ksAlias);
        log.trace("Alias: {}; Subject: {}; Issuer: {}", ksAlias, certCandidate.getSubjectX500Principal(),
            certCandidate.getIssuerX500Principal());
      }
    }
    log.debug("Fallback lookup of intermediate certificates.");
    X509Certificate cert = publicCert;
    // Each issuer found is appended in order. The walk ends when getIssuerCert reaches a
    // self-signed certificate or finds no issuer in the store.
    while (cert != null) {
      cert = getIssuerCert(cert);
      if (cert != null) {
        key.getIntermediateCerts().add(cert);
      }
    }
    log.trace("Found intermediate certificates: {}", key.getIntermediateCerts());
  }

  /**
   * The issuer is first looked up by using the issuer name string as an alias. If that fails,
   * every alias is scanned and the first certificate whose subject equals the issuer name is
   * returned, in the store's enumeration order. A self-signed certificate returns null, which ends
   * the walk.
   */
  private X509Certificate getIssuerCert(X509Certificate cert) throws KeyStoreException {
    X500Principal issuerDN = cert.getIssuerX500Principal();
    if (issuerDN.equals(cert.getSubjectX500Principal())) {
      return null;
    }
    X509Certificate issuer = (X509Certificate) getKeyStore().getCertificate(issuerDN.getName());
    if (issuer != null) {
      return issuer;
    }
    Enumeration<String> aliases = getKeyStore().aliases();
    while (aliases.hasMoreElements()) {
      String alias = aliases.nextElement();
      X509Certificate certCandidate = (X509Certificate) getKeyStore().getCertificate(alias);
      if (certCandidate.getSubjectX500Principal().equals(issuerDN)) {
        return certCandidate;
      }
    }
    return null;
  }

  @Override
  public EKeySource getKeySource() {
    return EKeySource.KEYSTORE;
  }

  @Override
  protected SnotifySmimeSignKey getValidityKey(EKeyValidity validity) {
    // These keys carry the KEYSTORE source, matching getKeySource.
    return new SnotifySmimeSignKey(validity, getKeySource());
  }

  /**
   * @return an unlocked key store holding the private key and any intermediate certificates
   */
  public KeyStore getKeyStore() {
    return this.keyStore;
  }

  /**
   * @return sender address of an outgoing email
   */
  public String getEmail() {
    return this.email;
  }

  @Override
  public String toString() {
    // The password is masked so it never appears in logs that print this loader.
    return "SmimePrivateKeyStoreLoader [keyStore=" + keyStore + ", password=*****, email=" + email + "]";
  }

}
