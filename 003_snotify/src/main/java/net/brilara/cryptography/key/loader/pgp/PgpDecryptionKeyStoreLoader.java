package net.brilara.cryptography.key.loader.pgp;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.cryptography.key.pgp.PgpDecryptionKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;

/**
 * An implementation of {@link IKeyLoader} which to load the PGP decryption key from a loaded key
 * ring collection
 *
 */
public class PgpDecryptionKeyStoreLoader extends AKeyLoader<PgpDecryptionKey, Long> {
  // The KeyStore to look up keys.
  private final PGPSecretKeyRingCollection keyRings;

  // The password to unlock the private key
  private final char[] password;

  /**
   * Constructor to create a {@link PgpDecryptionKeyStoreLoader}.
   *
   * @param keyStore
   *          the key store to use for looking up the private keys for decryption
   * @param password
   *          the password to unlock the key
   *
   */
  public PgpDecryptionKeyStoreLoader(final PGPSecretKeyRingCollection keyStore,
      final char[] password) {
    super();
    this.keyRings = keyStore;
    // The array is kept by reference. Clearing or changing it afterwards affects every later
    // loadKey call.
    this.password = password;

    // The password is not checked and may be null; only the key ring collection is required.
    if (keyStore == null) {
      throw new IllegalArgumentException("Key Store must not be null.");
    }
  }

  @Override
  protected PgpDecryptionKey loadInternalKey(final Long id) throws Exception {
    // Every loadKey call extracts the private key of the ID from the same rings with the same
    // password; nothing is cached between calls. A wrong password throws.
    final PGPSecretKey secretKey = id == null ? null : this.keyRings.getSecretKey(id);
    if (secretKey == null) {
      return this.getValidityKey(EKeyValidity.NOT_FOUND);
    }
    final PgpDecryptionKey key = new PgpDecryptionKey(secretKey.extractPrivateKey(
        new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(this.password)),
        this.keyRings.getSecretKeyRing(id));
    key.setKeySource(this.getKeySource());
    return key;
  }

  @Override
  public EKeySource getKeySource() {
    return EKeySource.KEYSTORE;
  }

  @Override
  protected PgpDecryptionKey getValidityKey(final EKeyValidity validity) {
    return new PgpDecryptionKey(validity, this.getKeySource());
  }

  /**
   * Getter for key rings used for creating a decryption key.
   *
   * @return the key rings used
   */
  public PGPSecretKeyRingCollection getKeyRings() {
    return this.keyRings;
  }

  @Override
  public ECryptographyType getCryptography() {
    return ECryptographyType.PGP;
  }

  @Override
  public String toString() {
    // The password is masked so it never appears in log output.
    return "PgpDecryptionKeyStoreLoader [keyStore=" + this.keyRings + ", password=*****]";
  }
}
