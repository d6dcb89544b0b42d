/*
 * Looks up the PGP public key with a given key ID, as needed to validate a signature, in a fixed
 * ring collection, and wraps it as a PgpValidationKey. A null ID, or an ID absent from every ring,
 * gives a NOT_FOUND placeholder instead of an exception. Found keys and placeholder keys both
 * report KEYSTORE as their source.
 */
package net.brilara.cryptography.key.loader.pgp;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link AKeyLoader} to read a key for validating signatures by its key ID from a
 * {@link PGPPublicKeyRingCollection}.
 */
public class PgpValidationKeyStoreLoader extends AKeyLoader<PgpValidationKey, Long> {

  private static final Logger log = LoggerFactory.getLogger(PgpValidationKeyStoreLoader.class);

  /**
   * Key rings to search.
   */
  private final PGPPublicKeyRingCollection keyRings;

  /**
   * Creates a new PGP validation key loader.
   *
   * @param keyStore
   *          the key store with all keys.
   */
  public PgpValidationKeyStoreLoader(PGPPublicKeyRingCollection keyStore) {
    this.keyRings = keyStore;
    // The check throws after the assignment, so a loader with a null collection is never returned.
    if (keyStore == null) {
      throw new IllegalArgumentException("Key Store must not be null.");
    }
  }

  @Override
  protected PgpValidationKey loadInternalKey(Long id) throws Exception {
    // The collection's getPublicKey searches every ring, subkeys included, so the ID of a signing
    // subkey is found as well as a master key ID.
    final PGPPublicKey key = id == null ? null : keyRings.getPublicKey(id);
    if (key == null) {
      log.info("Found no PGP public key with ID {} in key store.", id == null ? null : PgpUtil.getPrettyId(id));
      return getValidityKey(EKeyValidity.NOT_FOUND);
    }
    final PgpValidationKey validationKey = new PgpValidationKey(key);
    // Stamped after construction, so found keys report the same source as the placeholder keys.
    validationKey.setKeySource(getKeySource());
    return validationKey;
  }

  @Override
  public EKeySource getKeySource() {
    return EKeySource.KEYSTORE;
  }

  @Override
  public ECryptographyType getCryptography() {
    return ECryptographyType.PGP;
  }

  @Override
  protected PgpValidationKey getValidityKey(EKeyValidity validity) {
    return new PgpValidationKey(validity, getKeySource());
  }

  @Override
  public String toString() {
    return "PgpValidationKeyStoreLoader [keyRings=" + keyRings + "]";
  }
}
