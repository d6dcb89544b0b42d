/*
 * Rebuilds a user's PGP public key from the key bytes and key ID cached in the user properties. A
 * missing value gives a NOT_FOUND key, unreadable bytes or an unknown ID give ERROR, and a good
 * key takes the origin stored in EMAIL_PGP_KEY_SOURCE. Placeholder keys always carry UNKNOWN,
 * through getValidityKey and getKeySource.
 */
package net.brilara.snotify.atlassian.common.security.access.pgp;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.user.IUser;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link IKeyLoader} which will retrieve cached PGP public keys from the user
 * properties.
 *
 */
public class PgpUserKeyLoader extends AKeyLoader<PgpEncryptionKey, IUser<?>> {
  // The logger of this class.
  private static final Logger log = LoggerFactory.getLogger(PgpUserKeyLoader.class);

  // The properties where the user keys are stored.
  private final ISnotifyUserProperties userProps;

  /**
   * Constructor to create a {@link PgpUserKeyLoader}.
   *
   * @param userProps
   *          the properties where the user keys are stored.
   */
  public PgpUserKeyLoader(final ISnotifyUserProperties userProps) {
    super();

    // Rejecting null here is what lets loadInternalKey use userProps without checking it.
    if (userProps == null) {
      throw new IllegalArgumentException("User Properties must not be null.");
    }

    this.userProps = userProps;
  }

  @Override
  protected PgpEncryptionKey loadInternalKey(final IUser<?> user) throws Exception {
    // Both values must be present. If only one of the two properties is stored, this is treated as
    // no key (NOT_FOUND), not as ERROR. The stored bytes may hold several rings (an upload is
    // stored whole); the ring holding the stored key ID is used.
    final Long keyId = userProps.getLong(EProperty.EMAIL_PGP_KEY_ID, user);
    final byte[] keyBytes = userProps.getBytes(EProperty.EMAIL_PGP_KEY, user);

    if (keyId == null || keyBytes == null) {
      // No key available.
      log.debug("User {} has no cached public key stored.", user);
      return this.getValidityKey(EKeyValidity.NOT_FOUND);
    }

    log.debug("Loading cached public key of user {} from user properties.", user);

    // Only a parse failure is mapped to ERROR here with a user-specific log line.
    // Other exceptions reach AKeyLoader.loadKey, which also yields ERROR.
    try {
      // keyId is unboxed for the lookup; the null check above keeps this from throwing.
      final PGPPublicKeyRing ring =
          PgpUtil.loadPublicKeys(new ByteArrayInputStream(keyBytes)).getPublicKeyRing(keyId);
      if (ring == null) {
        log.error("Cached public keys of user {} hold no key with the stored ID.", user);
        return this.getValidityKey(EKeyValidity.ERROR);
      }
      // The key is bound to the user's current email, not to an address read from the ring.
      final PgpEncryptionKey key = new PgpEncryptionKey(ring, user.getEmail());
      // The source stored in the user properties is used rather than getKeySource(), which is
      // UNKNOWN. A cached key therefore keeps the origin it was stored with.
      key.setKeySource(this.getUserKeySource(user));

      return key;
    } catch (final IOException | PGPException e) {
      // The exception goes to the log with its stack trace; the caller only sees the ERROR key.
      log.error("Could not load cached public key of user " + user
          + " because an exception occured. Error message: " + e.getMessage(), e);

      return this.getValidityKey(EKeyValidity.ERROR);
    }
  }

  /**
   * An absent source property reads as null, so the key falls back to UNKNOWN. Example: a stored
   * PGP key with no saved source reports UNKNOWN, the same source a placeholder has.
   */
  private EKeySource getUserKeySource(final IUser<?> user) {
    final EKeySource keySource = userProps.getEnum(EProperty.EMAIL_PGP_KEY_SOURCE, EKeySource.class, user);
    return keySource == null ? this.getKeySource() : keySource;
  }

  @Override
  protected PgpEncryptionKey getValidityKey(final EKeyValidity validity) {
    // Validity keys from this loader carry the UNKNOWN source.
    return new PgpEncryptionKey(validity, this.getKeySource());
  }

  @Override
  public EKeySource getKeySource() {
    // The same value marks placeholders and keys whose stored origin is missing.
    return EKeySource.UNKNOWN;
  }

  @Override
  public ECryptographyType getCryptography() {
    return ECryptographyType.PGP;
  }

  @Override
  public String toString() {
    // A fixed name, so logs that print the loader show it without an object hash.
    return "PgpUserKeyLoader";
  }

}
