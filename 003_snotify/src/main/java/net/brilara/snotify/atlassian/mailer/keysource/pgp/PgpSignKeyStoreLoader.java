package net.brilara.snotify.atlassian.mailer.keysource.pgp;

import net.brilara.snotify.atlassian.common.enums.EKeySource;
import net.brilara.snotify.atlassian.common.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.key.secret.SnotifyPgpSignKey;
import net.brilara.snotify.atlassian.common.util.PgpUtil;
import net.brilara.snotify.atlassian.mailer.keysource.AKeyLoader;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link AKeyLoader} to read a secret key from a {@link PGPSecretKeyRingCollection}.
 */
public class PgpSignKeyStoreLoader extends AKeyLoader<SnotifyPgpSignKey> {

  private static final Logger log = LoggerFactory.getLogger(PgpSignKeyStoreLoader.class);

  /**
   * Key rings to search.
   */
  private final PGPSecretKeyRingCollection keyRings;

  /**
   * Key password.
   */
  private final char[] password;

  /**
   * Email.
   */
  private final String email;

  /**
   * Creates a new PGP Key Store Loader.
   * 
   * @param keyStore
   *          the key store with all keys and certificates.
   * @param password
   *          the password to load the key with.
   * @param email
   *          the email to load the key for.
   */
  public PgpSignKeyStoreLoader(PGPSecretKeyRingCollection keyStore, char[] password, String email) {
    this.keyRings = keyStore;
    // The array reference is stored as passed, so later changes by the caller are visible here.
    // Unlike the key store and email, the password may be null.
    this.password = password;
    this.email = email;
    if (keyStore == null) {
      throw new IllegalArgumentException("Key Store must not be null.");
    }
    if (email == null) {
      throw new IllegalArgumentException("Email must not be null.");
    }
  }

  @SuppressWarnings("boxing")
  @Override
  protected SnotifyPgpSignKey loadInternalKey() throws Exception {
    log.info("Looking up PGP private key for email <{}> in key rings.", getEmail());
    // A null ring is treated as "no key for this email" and produces a NOT_FOUND key further down.
    PGPSecretKeyRing keyRing = PgpUtil.getKeysForEmail(getKeyRings(), getEmail());
    if (keyRing != null) {
      log.info("Found valid PGP private key ring for email <{}> in key store.", getEmail());
      log.trace("Found PGP private key ring: {}", keyRing);
      // The password is handed to the key together with the ring. The source is then set to
      // KEYSTORE.
      SnotifyPgpSignKey key = new SnotifyPgpSignKey(keyRing, password, getEmail());
      key.setKeySource(getKeySource());
      return key;
    } else {
      log.info("Found no PGP private key for email <{}> in key store.", getEmail());
      return getValidityKey(EKeyValidity.NOT_FOUND);
    }
  }

  @Override
  public EKeySource getKeySource() {
    return EKeySource.KEYSTORE;
  }

  @Override
  protected SnotifyPgpSignKey getValidityKey(EKeyValidity validity) {
    // The placeholder carries only a validity and the KEYSTORE source, with no ring or password.
    return new SnotifyPgpSignKey(validity, getKeySource());
  }

  /**
   * Gets key rings.
   *
   * @return the keyRings
   */
  public PGPSecretKeyRingCollection getKeyRings() {
    return keyRings;
  }

  /**
   * Gets email.
   *
   * @return the email
   */
  public String getEmail() {
    return email;
  }

  @SuppressWarnings("javadoc")
  @Override
  public String toString() {
    // The password is always masked here, so logging this loader never prints it.
    return "PgpSignKeyStoreLoader [keyRings=" + keyRings + ", password=*****" + ", email=" + email
        + "]";
  }

}
