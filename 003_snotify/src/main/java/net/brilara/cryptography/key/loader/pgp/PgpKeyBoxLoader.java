/*
 * Finds an OpenPGP public key by email in a GnuPG key box. Each lookup gathers the key rings of
 * the box's OpenPGP blobs into a fresh ring collection. It then hands the email to a
 * PgpPublicKeyStoreLoader built over that collection, so the search rules are those of that
 * loader. Placeholder keys of this loader carry the KEYSTORE source.
 */
package net.brilara.cryptography.key.loader.pgp;

import java.util.ArrayList;
import java.util.List;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBlob;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBox;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.PublicKeyRingBlob;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link AKeyLoader} to read a key from a GnuPG key box (<code>pubring.kbx</code>): the OpenPGP
 * key rings of the box are searched like a {@link PgpPublicKeyStoreLoader} does.
 */
public class PgpKeyBoxLoader extends AKeyLoader<PgpEncryptionKey, String> {

  private static final Logger log = LoggerFactory.getLogger(PgpKeyBoxLoader.class);

  /**
   * Key box to search.
   */
  private final KeyBox keyBox;

  /**
   * Creates a new PGP key box loader.
   *
   * @param keyBox
   *          the key box with all keys.
   */
  public PgpKeyBoxLoader(KeyBox keyBox) {
    this.keyBox = keyBox;
    // The field is assigned before the check, but a null box always throws, so a constructed
    // loader never holds null.
    if (keyBox == null) {
      throw new IllegalArgumentException("Key Box must not be null.");
    }
  }

  @Override
  protected PgpEncryptionKey loadInternalKey(String email) throws Exception {
    log.info("Looking up PGP public key for email <{}> in key box.", email);
    // X.509 blobs of the box are skipped; only OpenPGP key rings are searched.
    final List<PGPPublicKeyRing> rings = new ArrayList<>();
    for (KeyBlob blob : keyBox.getKeyBlobs()) {
      if (blob instanceof PublicKeyRingBlob) {
        // Any exception from reading a blob's ring is not caught here and leaves loadInternalKey.
        rings.add(((PublicKeyRingBlob) blob).getPGPPublicKeyRing());
      }
    }
    // The delegate's result is returned as is, so a found key gets its validity and source from
    // PgpPublicKeyStoreLoader.
    return new PgpPublicKeyStoreLoader(new PGPPublicKeyRingCollection(rings)).loadKey(email);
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
  protected PgpEncryptionKey getValidityKey(EKeyValidity validity) {
    return new PgpEncryptionKey(validity, getKeySource());
  }

  @Override
  public String toString() {
    return "PgpKeyBoxLoader [keyBox=" + keyBox + "]";
  }
}
