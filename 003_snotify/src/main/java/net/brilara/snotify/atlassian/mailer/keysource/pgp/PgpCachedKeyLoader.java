package net.brilara.snotify.atlassian.mailer.keysource.pgp;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.IUser;
import net.brilara.snotify.atlassian.common.enums.EKeySource;
import net.brilara.snotify.atlassian.common.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.key.publicly.SnotifyPgpPublicKey;
import net.brilara.snotify.atlassian.common.util.PgpUtil;
import net.brilara.snotify.atlassian.mailer.keysource.ACachedKeyLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link IKeyLoader} which will retrieve cached PGP public keys from the user
 * properties.
 *
 */
public class PgpCachedKeyLoader extends ACachedKeyLoader<SnotifyPgpPublicKey> {
  // The logger of this class.
  private static final Logger log = LoggerFactory.getLogger(PgpCachedKeyLoader.class);

  /**
   * Constructor to create a {@link PgpCachedKeyLoader}.
   *
   * @param user
   *          the user to look for cached keys.
   * @param userProps
   *          the properties where the user keys are stored.
   */
  public PgpCachedKeyLoader(final IUser<?> user, final ISnotifyUserProperties userProps) {
    super(user, userProps);
  }

  @Override
  protected SnotifyPgpPublicKey loadInternalKey() throws Exception {
    final IUser<?> user = this.getUser();
    final ISnotifyUserProperties userProps = this.getUserProperties();

    // Both values must be present. If only one of the two properties is stored, this is treated as
    // no key (NOT_FOUND), not as ERROR. The ID is only tested for presence; the key itself is
    // parsed from the bytes alone.
    final Long keyId = userProps.getLong(EProperty.EMAIL_PGP_KEY_ID, user);
    final byte[] keyBytes = userProps.getBytes(EProperty.EMAIL_PGP_KEY, user);

    if (keyId == null || keyBytes == null) {
      // No key available.
      log.debug("User {} has no cached public key stored.", user);
      return this.getValidityKey(EKeyValidity.NOT_FOUND);
    }

    log.debug("Loading cached public key of user {} from user properties.", user);

    // Only an IOException from parsing is mapped to ERROR here with a user-specific log line.
    // Other exceptions reach AKeyLoader.loadKey, which also yields ERROR.
    try {
      final SnotifyPgpPublicKey key = new SnotifyPgpPublicKey(
          PgpUtil.loadPublicKey(new ByteArrayInputStream(keyBytes)), user.getEmail());
      // The source stored in the user properties is used rather than getKeySource(), which is
      // UNKNOWN. A cached key therefore keeps the origin it was stored with.
      key.setKeySource(this.getUserKeySource());

      return key;
    } catch (final IOException e) {
      log.error("Could not load cached public key of user " + user
          + " because an exception occured. Error message: " + e.getMessage(), e);

      return this.getValidityKey(EKeyValidity.ERROR);
    }
  }

  private EKeySource getUserKeySource() {
    return this.getUserProperties().getEnum(EProperty.EMAIL_PGP_KEY_SOURCE, EKeySource.class,
        this.getUser());
  }

  @Override
  protected SnotifyPgpPublicKey getValidityKey(final EKeyValidity validity) {
    // Validity keys from this loader carry the UNKNOWN source inherited from ACachedKeyLoader.
    return new SnotifyPgpPublicKey(validity, this.getKeySource());
  }

  @Override
  public String toString() {
    return "PgpCachedKeyLoader [user=" + this.getUser() + "]";
  }

}
