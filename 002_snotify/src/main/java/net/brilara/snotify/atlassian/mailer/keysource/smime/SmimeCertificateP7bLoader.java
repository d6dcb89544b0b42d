package net.brilara.snotify.atlassian.mailer.keysource.smime;

import java.security.KeyStore;

import net.brilara.snotify.atlassian.common.enums.EKeySource;
import net.brilara.snotify.atlassian.common.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.key.publicly.SnotifySmimePublicKey;
import net.brilara.snotify.atlassian.common.util.SmimeUtil;
import net.brilara.snotify.atlassian.mailer.keysource.AKeyLoader;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.util.Store;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * loads a public key for an S/MIME email address from a p7b key store
 */
public class SmimeCertificateP7bLoader extends AKeyLoader<SnotifySmimePublicKey> {

  private static final Logger log = LoggerFactory.getLogger(SmimeCertificateP7bLoader.class);

  private final Store<X509CertificateHolder> keyStore;

  private final String email;

  /**
   * Create a new key loader from a p7b key store
   * 
   * @param keyStore an unlocked p7b key store holding the keys, must not be null
   * @param email    an email address, must not be null
   */
  public SmimeCertificateP7bLoader(final Store<X509CertificateHolder> keyStore, final String email) {
    super();
    this.keyStore = keyStore;
    this.email = email;
    if (keyStore == null)
      throw new IllegalArgumentException("Key Store must not be null.");
    if (email == null)
      throw new IllegalArgumentException("Email must not be null.");
  }

  @Override
  protected SnotifySmimePublicKey loadInternalKey() throws Exception {
    log.info("Looking up S/MIME certificate for email {} in P7B store.", getEmail());
    // The P7B certificates are copied into a key store of type "BKS" with a null password. This
    // reuses the lookup rules of SmimeCertificateKeyStoreLoader, including the fallback to
    // non-valid certificates.
    KeyStore convertedKeyStore = SmimeUtil.convertToKeyStore(getKeyStore(), "BKS", null);
    SmimeCertificateKeyStoreLoader loader = new SmimeCertificateKeyStoreLoader(convertedKeyStore, getEmail());
    // The delegate's public loadKey is called, not loadInternalKey. Its key source is KEYSTORE,
    // the same value this loader reports.
    return loader.loadKey();
  }

  @Override
  public EKeySource getKeySource() {
    return EKeySource.KEYSTORE;
  }

  @Override
  protected SnotifySmimePublicKey getValidityKey(EKeyValidity validity) {
    return new SnotifySmimePublicKey(validity, getKeySource());
  }

  /**
   * @return the unlocked p7b key store holding the keys
   */
  public Store<X509CertificateHolder> getKeyStore() {
    return this.keyStore;
  }

  /**
   * @return the email address to load the key for
   */
  public String getEmail() {
    return this.email;
  }

}
