package net.brilara.cryptography.key.loader.pgp;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link AKeyLoader} to read a key from a {@link PGPPublicKeyRingCollection}.
 */
public class PgpPublicKeyStoreLoader extends AKeyLoader<PgpEncryptionKey, String> {

  private static final Logger log = LoggerFactory.getLogger(PgpPublicKeyStoreLoader.class);

  /**
   * Key rings to search.
   */
  private final PGPPublicKeyRingCollection keyRings;

  /**
   * Creates a new PGP Key Store Loader.
   * 
   * @param keyStore
   *          the key store with all keys and certificates.
   */
  public PgpPublicKeyStoreLoader(PGPPublicKeyRingCollection keyStore) {
    // The key store is required and a null throws IllegalArgumentException, so the getter never
    // returns null.
    this.keyRings = keyStore;
    if (keyStore == null) {
      throw new IllegalArgumentException("Key Store must not be null.");
    }
  }

  @SuppressWarnings("boxing")
  @Override
  protected PgpEncryptionKey loadInternalKey(String email) throws Exception {
    log.info("Looking up PGP public key for email <{}> in key rings.", email);
    // A null ring is treated as "no key for this email" and produces a NOT_FOUND key, not an
    // exception.
    PGPPublicKeyRing keyRing = PgpUtil.getKeysForEmail(getKeyRings(), email);
    if (keyRing != null) {
      log.info("Found valid PGP public key ring for email <{}> in key store.", email);
      log.trace("Found PGP public key ring: {}", keyRing);
      // The key is tagged with the KEYSTORE source so callers can tell where it came from. A
      // missing key gets the same source through getValidityKey.
      PgpEncryptionKey key = new PgpEncryptionKey(keyRing, email);
      key.setKeySource(getKeySource());
      return key;
    } else {
      log.info("Found no PGP public key for email {} in key store.", email);
      return getValidityKey(EKeyValidity.NOT_FOUND);
    }
  }

  @Override
  public EKeySource getKeySource() {
    return EKeySource.KEYSTORE;
  }

  @Override
  protected PgpEncryptionKey getValidityKey(EKeyValidity validity) {
    // The placeholder carries only a validity and the KEYSTORE source, with no key ring.
    return new PgpEncryptionKey(validity, getKeySource());
  }

  /**
   * Gets key rings.
   *
   * @return the keyRings
   */
  public PGPPublicKeyRingCollection getKeyRings() {
    return keyRings;
  }

  @Override
  public ECryptographyType getCryptography() {
    return ECryptographyType.PGP;
  }

  @Override
  public String toString() {
    return "PgpPublicKeyStoreLoader [keyRings=" + keyRings + "]";
  }

}
