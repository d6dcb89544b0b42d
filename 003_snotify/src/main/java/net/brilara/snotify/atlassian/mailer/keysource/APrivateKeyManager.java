/*
 * Keeps secret keys in static maps shared by every instance, with one key map and one timestamp
 * map per getCacheClass() value. The constructor creates both maps, and setCachedKey writes a key
 * and records the time. The expiry hooks read that time: an entry lapses when the day of month
 * changes, or when the application's private-key expiry timestamp is later than the stored time. A
 * replaced key is destroyed, and a destroyed key is refused as unusable.
 */
package net.brilara.snotify.atlassian.mailer.keysource;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.DestroyFailedException;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class APrivateKeyManager<T extends ISecretCryptographyKey<?>, U>
    extends AKeyManager<T, U> {
  private static final Logger log = LoggerFactory.getLogger(APrivateKeyManager.class);

  private static final Map<Class<?>, Map<?, ? extends ISecretCryptographyKey<?>>> cachedKeys =
      Collections.synchronizedMap(new HashMap<>());
  private static final Map<Class<?>, Map<?, Calendar>> cachedTimeStamps =
      Collections.synchronizedMap(new HashMap<>());

  public APrivateKeyManager(final ISnotifyAppProperties appProps) {
    super(appProps);
    // This runs before the subclass constructor body, so getCacheClass must not depend on subclass
    // fields.
    this.initValues();
  }

  /**
   * Initializes caches.
   */
  private void initValues() {
    // Locking the outer map makes the check-and-create of both per-class maps atomic when several
    // managers start at once.
    synchronized (cachedKeys) {
      Map<?, Calendar> timeStampMap = cachedTimeStamps.get(this.getCacheClass());
      if (timeStampMap == null) {
        timeStampMap = Collections.synchronizedMap(new HashMap<>());
        cachedTimeStamps.put(this.getCacheClass(), timeStampMap);
      }

      Map<?, ? extends ISecretCryptographyKey<?>> keyMap = cachedKeys.get(this.getCacheClass());
      if (keyMap == null) {
        keyMap = Collections.synchronizedMap(new HashMap<>());
        cachedKeys.put(this.getCacheClass(), keyMap);
      }
    }
  }

  /**
   * Removes all cached entries.
   */
  protected void clearCache() {
    // Assumes the constructor has created both maps. Clearing affects every instance that shares
    // the same cache class.
    cachedKeys.get(this.getCacheClass()).clear();
    cachedTimeStamps.get(this.getCacheClass()).clear();
  }

  @Override
  @SuppressWarnings("unchecked")
  protected T getCachedKey(final U forId) {
    final Map<U, T> keyMap = (Map<U, T>) cachedKeys.get(this.getCacheClass());
    final T cachedKey = keyMap.get(forId);
    if (cachedKey != null) {
      return cachedKey;
    }
    // A NOT_FOUND placeholder rather than null is returned, because the base getKey calls methods
    // on the result.
    return this.getValidityKey(EKeyValidity.NOT_FOUND, EKeySource.UNKNOWN);
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void setCachedKey(final U forId, final T key) throws IOException {
    final Map<U, T> map = (Map<U, T>) cachedKeys.get(this.getCacheClass());

    final T oldKey;
    if (key == null) {
      log.debug("Clearing key from cache.");
      oldKey = map.remove(forId);
    } else {
      log.debug("Storing new key in cache: {}", key);
      oldKey = map.put(forId, key);
    }

    // Destroying is skipped when the same instance is stored again, since that would make the
    // newly cached key unusable.
    if (oldKey != null && oldKey != key) {
      // Destroy key for security reason
      try {
        log.debug("Destroying old key: {}", oldKey);
        oldKey.destroy();
      } catch (final DestroyFailedException e) {
        log.error("Could not destroy old key. Error message: " + e.getMessage(), e);
      }
    }

    // The time is recorded even when the entry was removed. The expiry checks therefore treat that
    // id as freshly cached until the day changes or the manual expiry timestamp passes it.
    this.setCachedTimeStamp(forId, Calendar.getInstance());
  }

  @Override
  protected boolean isCachedKeyUsable(final T key, final U forId) {
    if (!super.isCachedKeyUsable(key, forId)) {
      return false;
    }
    if (key.isDestroyed()) {
      // Destroyed key cannot be used anymore
      log.debug("Cached key unusable: Key already destroyed.");
      return false;
    }
    return true;
  }

  /**
   * True if there is no cache time stamp or a new day has begun.
   *
   * @param forId Id the key is cached for
   * @return True if cache is expired
   */
  @Override
  protected boolean isCacheAutomaticallyExpired(final U forId) {
    if (super.isCacheAutomaticallyExpired(forId)) {
      return true;
    }

    final Calendar cachedTimeStamp = this.getCachedTimeStamp(forId);
    if (cachedTimeStamp == null) {
      log.debug("Cache automatically expired: No cache timestamp.");
      return true;
    }

    // Only the day-of-month fields are compared, in Calendar's default time zone. Example: stored
    // at 23:50 on the 4th and read at 00:10 on the 5th gives 4 != 5, so the entry expires.
    if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) != cachedTimeStamp
        .get(Calendar.DAY_OF_MONTH)) {
      // Expire at midnight
      log.debug("Cache automatically expired: New day.");
      return true;
    }

    return false;
  }

  /**
   * False if not expired
   *
   * @param forId Id the key is cached for
   * @return True if the expire time stamp is newer than the cache time stamp
   */
  @Override
  protected boolean isCacheManuallyExpired(final U forId) {
    if (super.isCacheManuallyExpired(forId)) {
      return true;
    }

    final Calendar cachedTimeStamp = this.getCachedTimeStamp(forId);
    if (cachedTimeStamp != null) {
      final Long expireTimeStamp =
          this.getAppProps().getLong(EProperty.EXPIRE_KEYS_PRIVATE_TIMESTAMP);
      // Example: an entry stored at 1,000 ms with the property at 2,000 ms is expired. Once a new
      // key is stored, its later timestamp ends the expiry.
      if (expireTimeStamp != null && expireTimeStamp > cachedTimeStamp.getTimeInMillis()) {
        // Key usage is expired (time check)
        log.debug("Cache manually expired: Timestamp expired.");
        return true;
      }
    }

    return false;
  }

  /**
   * The static caches are partitioned by this class, so instances returning the same class see one
   * another's keys.
   */
  protected abstract Class<?> getCacheClass();

  protected Calendar getCachedTimeStamp(final U forId) {
    @SuppressWarnings("unchecked")
    final Map<U, Calendar> timeStampMap = (Map<U, Calendar>) cachedTimeStamps.get(this.getCacheClass());
    // This is null when nothing was ever stored for the id, which the automatic check treats as
    // expired.
    return timeStampMap.get(forId);
  }

  protected void setCachedTimeStamp(final U forId, final Calendar cachedTimeStamp) {
    @SuppressWarnings("unchecked")
    final Map<U, Calendar> map = (Map<U, Calendar>) cachedTimeStamps.get(this.getCacheClass());
    map.put(forId, cachedTimeStamp);
  }
}
