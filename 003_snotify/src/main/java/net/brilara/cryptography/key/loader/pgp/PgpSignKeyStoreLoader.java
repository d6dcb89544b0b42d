package net.brilara.cryptography.key.loader.pgp;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link AKeyLoader} to read a secret key from a {@link PGPSecretKeyRingCollection}.
 */
public class PgpSignKeyStoreLoader extends AKeyLoader<PgpSignKey, String> {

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
   * Creates a new PGP Key Store Loader.
   * 
   * @param keyStore
   *          the key store with all keys and certificates.
   * @param password
   *          the password to load the key with.
   */
  public PgpSignKeyStoreLoader(PGPSecretKeyRingCollection keyStore, char[] password) {
    this.keyRings = keyStore;
    // The array reference is stored as passed, so later changes by the caller are visible here.
    // Unlike the key store, the password may be null.
    this.password = password;
    if (keyStore == null) {
      throw new IllegalArgumentException("Key Store must not be null.");
    }
  }

  @SuppressWarnings("boxing")
  @Override
  protected PgpSignKey loadInternalKey(String email) throws Exception {
    log.info("Looking up PGP private key for email <{}> in key rings.", email);
    // A null ring is treated as "no key for this email" and produces a NOT_FOUND key further down.
    PGPSecretKeyRing keyRing = PgpUtil.getKeysForEmail(getKeyRings(), email);
    if (keyRing != null) {
      log.info("Found valid PGP private key ring for email <{}> in key store.", email);
      log.trace("Found PGP private key ring: {}", keyRing);
      // The password is handed to the key together with the ring. The source is then set to
      // KEYSTORE.
      PgpSignKey key = new PgpSignKey(keyRing, password, email);
      key.setKeySource(getKeySource());
      return key;
    } else {
      log.info("Found no PGP private key for email <{}> in key store.", email);
      return getValidityKey(EKeyValidity.NOT_FOUND);
    }
  }

  @Override
  public EKeySource getKeySource() {
    return EKeySource.KEYSTORE;
  }

  @Override
  protected PgpSignKey getValidityKey(EKeyValidity validity) {
    // The placeholder carries only a validity and the KEYSTORE source, with no ring or password.
    return new PgpSignKey(validity, getKeySource());
  }

  /**
   * Gets key rings.
   *
   * @return the keyRings
   */
  public PGPSecretKeyRingCollection getKeyRings() {
    return keyRings;
  }

  @Override
  public ECryptographyType getCryptography() {
    return ECryptographyType.PGP;
  }

  @SuppressWarnings("javadoc")
  @Override
  public String toString() {
    // The password is always masked here, so logging this loader never prints it.
    return "PgpSignKeyStoreLoader [keyRings=" + keyRings + ", password=*****" + "]";
  }

}
