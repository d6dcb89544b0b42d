package net.brilara.snotify.atlassian.mailer.keysource.pgp;

import net.brilara.snotify.atlassian.common.enums.EKeySource;
import net.brilara.snotify.atlassian.common.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.key.secret.SnotifyPgpDecryptionKey;
import net.brilara.snotify.atlassian.mailer.keysource.AKeyLoader;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

/**
 * An implementation of {@link IKeyLoader} which to load the PGP decryption key from a loaded key
 * ring collection
 *
 */
public class PgpDecryptionKeyStoreLoader extends AKeyLoader<SnotifyPgpDecryptionKey> {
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
  protected SnotifyPgpDecryptionKey loadInternalKey() throws Exception {
    // Every loadKey call builds a new decryption key from the same rings and password; nothing is
    // cached between calls.
    final SnotifyPgpDecryptionKey key = new SnotifyPgpDecryptionKey(this.keyRings, this.password);
    key.setKeySource(this.getKeySource());
    return key;
  }

  @Override
  public EKeySource getKeySource() {
    return EKeySource.KEYSTORE;
  }

  @Override
  protected SnotifyPgpDecryptionKey getValidityKey(final EKeyValidity validity) {
    return new SnotifyPgpDecryptionKey(validity, this.getKeySource());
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
  public String toString() {
    // The password is masked so it never appears in log output.
    return "PgpDecryptionKeyStoreLoader [keyStore=" + this.keyRings + ", password=*****]";
  }
}
