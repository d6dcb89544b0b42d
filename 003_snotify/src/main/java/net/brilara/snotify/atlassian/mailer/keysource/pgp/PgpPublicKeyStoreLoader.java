package net.brilara.snotify.atlassian.mailer.keysource.pgp;

import net.brilara.snotify.atlassian.common.enums.EKeySource;
import net.brilara.snotify.atlassian.common.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.key.publicly.SnotifyPgpPublicKey;
import net.brilara.snotify.atlassian.common.util.PgpUtil;
import net.brilara.snotify.atlassian.mailer.keysource.AKeyLoader;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link AKeyLoader} to read a key from a {@link PGPPublicKeyRingCollection}.
 */
public class PgpPublicKeyStoreLoader extends AKeyLoader<SnotifyPgpPublicKey> {

  private static final Logger log = LoggerFactory.getLogger(PgpPublicKeyStoreLoader.class);

  /**
   * Key rings to search.
   */
  private final PGPPublicKeyRingCollection keyRings;

  /**
   * Email.
   */
  private final String email;

  /**
   * Creates a new PGP Key Store Loader.
   * 
   * @param keyStore
   *          the key store with all keys and certificates.
   * @param email
   *          the email to load the key for.
   */
  public PgpPublicKeyStoreLoader(PGPPublicKeyRingCollection keyStore, String email) {
    // Both arguments are required and a null throws IllegalArgumentException, so the getters never
    // return null.
    this.keyRings = keyStore;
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
  protected SnotifyPgpPublicKey loadInternalKey() throws Exception {
    log.info("Looking up PGP public key for email <{}> in key rings.", getEmail());
    // A null ring is treated as "no key for this email" and produces a NOT_FOUND key, not an
    // exception.
    PGPPublicKeyRing keyRing = PgpUtil.getKeysForEmail(getKeyRings(), getEmail());
    if (keyRing != null) {
      log.info("Found valid PGP public key ring for email <{}> in key store.", getEmail());
      log.trace("Found PGP public key ring: {}", keyRing);
      // The key is tagged with the KEYSTORE source so callers can tell where it came from. A
      // missing key gets the same source through getValidityKey.
      SnotifyPgpPublicKey key = new SnotifyPgpPublicKey(keyRing, getEmail());
      key.setKeySource(getKeySource());
      return key;
    } else {
      log.info("Found no PGP public key for email {} in key store.", getEmail());
      return getValidityKey(EKeyValidity.NOT_FOUND);
    }
  }

  @Override
  public EKeySource getKeySource() {
    return EKeySource.KEYSTORE;
  }

  @Override
  protected SnotifyPgpPublicKey getValidityKey(EKeyValidity validity) {
    // The placeholder carries only a validity and the KEYSTORE source, with no key ring.
    return new SnotifyPgpPublicKey(validity, getKeySource());
  }

  /**
   * Gets key rings.
   *
   * @return the keyRings
   */
  public PGPPublicKeyRingCollection getKeyRings() {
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

  @Override
  public String toString() {
    return "PgpPublicKeyStoreLoader [keyRings=" + keyRings + ", email=" + email + "]";
  }

}
