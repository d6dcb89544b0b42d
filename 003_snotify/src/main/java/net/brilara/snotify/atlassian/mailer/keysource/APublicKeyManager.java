/*
 * Caches public keys per user, with expiry driven by user and application properties. In lite mode
 * getKey accepts only a cached key from the USER source; otherwise it defers to the base flow.
 * USER and EMAIL keys are exempt from both expiries. Other keys expire 12 hours after the time
 * stored under keyTimeStampProp, or when the application's public-key expiry timestamp is later
 * than that time. Requests for a non-actual user always reload and never cache.
 */
package net.brilara.snotify.atlassian.mailer.keysource;

import java.io.IOException;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.user.IUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//FindBugs-Exclude: CRLF_INJECTION_LOGS
public abstract class APublicKeyManager<T extends IPublicCryptographyKey<?>, U extends IUser<?>>
    extends AKeyManager<T, U> {
  private static final Logger log = LoggerFactory.getLogger(APublicKeyManager.class);

  /**
   * 12 hours in milliseconds: 12 × 3,600,000 = 43,200,000.
   */
  public static final long EXPIRE_DURATION = 12 * 1000 * 60 * 60;
  private final ISnotifyUserProperties userProps;
  /**
   * Selects which user property holds the time a key was cached for that user.
   */
  private final EProperty keyTimeStampProp;

  public APublicKeyManager(final EProperty keyTimeStampProp, final ISnotifyAppProperties appProps,
      final ISnotifyUserProperties userProps) {
    super(appProps);
    if (keyTimeStampProp == null) {
      throw new IllegalArgumentException("Time stamp propertie must not be null.");
    } else if (appProps == null) {
      throw new IllegalArgumentException("Application properties must not be null.");
    } else if (userProps == null) {
      throw new IllegalArgumentException("User properties must not be null.");
    }
    this.userProps = userProps;
    this.keyTimeStampProp = keyTimeStampProp;
  }

  @Override
  public T getKey(final U user) {
    // Lite mode skips the loaders, the expiry checks and storing.
    if (this.getAppProps().getBoolean(EProperty.LITE_MODE)) {
      // Skip all lookups, other than user property.
      log.debug("Loading key from user location, as light version is detected.");
      T key = this.getCachedKey(user);
      // A cached key from any other source, such as EMAIL, is reported as NOT_FOUND with source
      // USER.
      if (key.getKeySource() != EKeySource.USER) {
        // Not a valid key
        key = this.getValidityKey(EKeyValidity.NOT_FOUND, EKeySource.USER);
      }
      log.debug("User key for user {}: {}", user, key);
      return key;
    }
    return super.getKey(user);
  }

  @Override
  protected abstract T getCachedKey(U user);

  @Override
  protected abstract void setCachedKey(U user, T key) throws IOException;

  @Override
  protected boolean isCacheAutomaticallyExpired(final U user) {
    if (super.isCacheAutomaticallyExpired(user)) {
      return true;
    }
    // Without an actual user the cache always counts as stale, so getKey loads the key every time.
    if (!user.isActualUser()) {
      // No user present
      log.trace("No actual user given.");
      return true;
    }

    final EKeySource keySource = this.getCachedKey(user).getKeySource();
    if (keySource == EKeySource.USER) {
      // Stored user key never expires per definition
      log.trace("User uploaded keys never expire automatically.");
      return false;
    } else if (keySource == EKeySource.EMAIL) {
      // Stored key never expires per definition
      log.trace("Email received keys never expire automatically.");
      return false;
    }

    // The caching time is read from the user's properties, not kept in memory.
    final Long cachedTimeStamp = this.getUserProps().getLong(this.keyTimeStampProp, user);
    if (cachedTimeStamp == null) {
      log.debug("Cache automatically expired: No cache timestamp.");
      return true;
    }

    // Example: a key stored at t is still used at t + 43,200,000 ms and expires from the next
    // millisecond on.
    if (System.currentTimeMillis() > cachedTimeStamp + EXPIRE_DURATION) {
      // Key usage is expired (time check)
      log.debug("Cache automatically expired: Timestamp expired.");
      return true;
    }

    return false;
  }

  @Override
  protected boolean isCacheManuallyExpired(final U user) {
    if (super.isCacheManuallyExpired(user)) {
      return true;
    }
    // The automatic check already marks such users as stale, so no manual result is needed here.
    if (!user.isActualUser()) {
      // No user present
      log.trace("No actual user given.");
      return false;
    }

    final EKeySource keySource = this.getCachedKey(user).getKeySource();
    if (keySource == EKeySource.USER) {
      // Stored user key never expires per definition
      log.trace("User uploaded keys never expire manually.");
      return false;
    } else if (keySource == EKeySource.EMAIL) {
      // Stored key never expires per definition
      log.trace("User uploaded keys never expire manually.");
      return false;
    }

    final Long cachedTimeStamp = this.getUserProps().getLong(this.keyTimeStampProp, user);
    final Long expireTimeStamp =
        this.getAppProps().getLong(EProperty.EXPIRE_KEYS_PUBLIC_TIMESTAMP);
    // Raising the application property above the user's stored time forces one reload of that key.
    if (cachedTimeStamp != null && expireTimeStamp != null
        && expireTimeStamp > cachedTimeStamp.longValue()) {
      // Key usage is expired (time check)
      log.debug("Cache manually expired: Timestamp expired.");
      return true;
    }

    return false;
  }

  @Override
  protected boolean isCachedKeyUsable(final T key, final U user) {
    if (!super.isCachedKeyUsable(key, user)) {
      return false;
    }
    // Together with isKeyCachable, this means a non-actual user never reads from or writes to the
    // cache.
    if (!user.isActualUser()) {
      // No user present
      log.debug("Not cachable: No actual user.");
      return false;
    }
    return true;
  }

  @Override
  protected boolean isKeyCachable(final T key, final U user) {
    if (!super.isKeyCachable(key, user)) {
      return false;
    }
    if (!user.isActualUser()) {
      // No user present
      log.debug("Not cachable: No actual user.");
      return false;
    }
    // USER-sourced keys are never written through setCachedKey.
    if (key.getKeySource() == EKeySource.USER) {
      // User based key
      log.debug("Not cachable: User key.");
      return false;
    }
    return true;
  }

  public ISnotifyUserProperties getUserProps() {
    return this.userProps;
  }
}
