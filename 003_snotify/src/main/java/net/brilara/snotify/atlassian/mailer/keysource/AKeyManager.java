/*
 * Resolves a key for an identifier, using the cached key when possible and otherwise querying
 * loaders in priority order. getKey runs the flow. Subclasses supply the cache through
 * getCachedKey and setCachedKey, the loaders through getKeyLoaders, and placeholder keys through
 * getValidityKey. The expiry, usability and cachability hooks decide when the cache is read,
 * bypassed or written.
 */
package net.brilara.snotify.atlassian.mailer.keysource;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.function.Supplier;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.snotify.atlassian.common.KeySourceComperator;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//FindBugs-Exclude: EI_EXPOSE_REP2|EI_EXPOSE_REP|CRLF_INJECTION_LOGS
public abstract class AKeyManager<T extends ICryptographyKey<?>, U> implements IKeyManager<T, U> {
  private static final Logger log = LoggerFactory.getLogger(AKeyManager.class);

  private final ISnotifyAppProperties appProps;

  public AKeyManager(final ISnotifyAppProperties appProps) {
    this.appProps = appProps;
  }

  @Override
  public T getKey(final U forId) {
    // A null id never reaches the cache or the loaders; it yields an ERROR placeholder with
    // UNKNOWN source.
    if (forId == null) {
      return this.getValidityKey(EKeyValidity.ERROR, EKeySource.UNKNOWN);
    }

    final T cachedKey = this.getCachedKey(forId);
    log.debug("Cached key for \"{}\": {}", forId, cachedKey);

    // Manual expiry is kept in its own variable because, unlike automatic expiry, it also rules
    // out the fallback below.
    final boolean cacheAutoExpire = this.isCacheAutomaticallyExpired(forId);
    final boolean cacheManualExpire = this.isCacheManuallyExpired(forId);
    final boolean cacheStale = cacheAutoExpire || cacheManualExpire;
    if (!cacheStale && this.isCachedKeyUsable(cachedKey, forId)) {
      log.debug("Cached key will be used.");
      return cachedKey;
    }

    // Seek for keys and update cache
    T key = this.loadKey(forId);
    log.debug("Loaded key for \"{}\": {}", forId, key);

    // Example: if automatic expiry alone made the cache stale, the cached key is VALID and the
    // loader returns ERROR, then the cached key is returned. After a manual expiry the failed
    // result is returned instead.
    if (!key.isValid() && cachedKey.isValid() && !cacheManualExpire
        && this.isCachedKeyUsable(cachedKey, forId)) {
      // Loaded key is invalid, fall back to the still valid cached key
      log.debug("Using cached key instead of loaded key.");
      key = cachedKey;
    }

    // Storing is skipped when the fallback kept the cached instance, so no new time is recorded
    // and the next call reloads again. When the cache was not stale but the cached key was
    // rejected as unusable, the loaded key is returned without being stored.
    if (key != cachedKey) {
      if (cacheStale && this.isKeyCachable(key, forId)) {
        log.debug("Storing of key is needed.");
        try {
          // An invalid key is passed to the cache as null, never as the failed key itself.
          this.setCachedKey(forId, key.isValid() ? key : null);
        } catch (final IOException e) {
          // Cannot store key - only notify and continue with the key
          log.error("Key could not be stored. Error message: " + e.getMessage(), e);
        }
      }
    }
    return key;
  }

  private T loadKey(final U forId) {
    final List<Entry<EKeySource, Supplier<Optional<IKeyLoader<T, U>>>>> keyLoaders =
        this.getKeyLoaders();

    // Find and use best key
    final KeySourceComperator comperator = new KeySourceComperator();
    // Collections.sort reorders in place, so getKeyLoaders must return a modifiable list.
    Collections.sort(keyLoaders, (e1, e2) -> comperator.compare(e1.getKey(), e2.getKey()));

    T bestKey = null;
    for (final Entry<EKeySource, Supplier<Optional<IKeyLoader<T, U>>>> entry : keyLoaders) {
      final Supplier<Optional<IKeyLoader<T, U>>> loader = entry.getValue();
      final T key = this.loadKey(entry.getKey(), loader, forId);
      bestKey = this.chooseBetterKey(bestKey, key);

      // The first VALID key ends the search, so lower-priority sources are not queried.
      if (bestKey.getKeyValidity() == EKeyValidity.VALID) {
        break;
      }
    }

    if (bestKey == null) {
      // No source with defined loader present
      bestKey = this.getValidityKey(EKeyValidity.NOT_FOUND, EKeySource.UNKNOWN);
    }

    return bestKey;
  }

  /**
   * Turns every failure into a placeholder so that one broken source cannot abort the search. A
   * throwing supplier gives ERROR with the entry's source, an empty Optional gives NOT_FOUND, and
   * a throwing loader gives ERROR with the loader's source.
   */
  private T loadKey(final EKeySource source, final Supplier<Optional<IKeyLoader<T, U>>> supplier,
      final U forId) {
    // Check if loader is defined
    Optional<IKeyLoader<T, U>> optional;
    try {
      optional = supplier.get();
    } catch (final Exception e) {
      log.error(
          "Unexpected error accessing " + source + " source. Error message:" + e.getMessage(), e);
      return this.getValidityKey(EKeyValidity.ERROR, source);
    }

    if (!optional.isPresent()) {
      return this.getValidityKey(EKeyValidity.NOT_FOUND, source);
    }

    final IKeyLoader<T, U> loader = optional.get();
    try {
      log.debug("Loading key from location: {}", loader.getKeySource());
      return loader.loadKey(forId);
    } catch (final Exception e) {
      // Loader has an error
      log.error(
          "Unexpected error retrieving key from: " + loader + ". Error message: " + e.getMessage(),
          e);
      return this.getValidityKey(EKeyValidity.ERROR, loader.getKeySource());
    }
  }

  private T chooseBetterKey(final T bestKey, final T key) {
    if (bestKey == null) {
      // No best key yet, choose new
      return key;
    } else if (key == null) {
      // No new key, keep current best key
      return bestKey;
    }

    // Enum compareTo follows declaration order, so earlier EKeyValidity constants rank better. On
    // a tie the earlier key wins, which after sorting is the one from the preferred source.
    if (key.getKeyValidity().compareTo(bestKey.getKeyValidity()) < 0) {
      // Better key present
      return key;
    }

    // Current best key is best
    return bestKey;
  }

  protected boolean isCacheAutomaticallyExpired(final U forId) {
    return false;
  }

  /**
   * Per default there is no manual caching time. Override to supply custom caching.
   *
   * @param forId Id the key is cached for
   * @return True if cache should be outdated
   */
  protected boolean isCacheManuallyExpired(final U forId) {
    return false;
  }

  protected boolean isCachedKeyUsable(final T key, final U forId) {
    return true;
  }

  /**
   * ERROR keys are never cached, so a passing failure of a source does not replace a stored key.
   */
  protected boolean isKeyCachable(final T key, final U forId) {
    if (key.getKeyValidity() == EKeyValidity.ERROR) {
      return false;
    }
    return true;
  }

  /**
   * getKey calls methods on the result, so an implementation returns a placeholder rather than
   * null when nothing is cached.
   */
  protected abstract T getCachedKey(final U forId);

  protected abstract void setCachedKey(final U forId, final T key) throws IOException;

  /**
   * Each supplier may return an empty Optional when its source has no loader.
   */
  protected abstract List<Entry<EKeySource, Supplier<Optional<IKeyLoader<T, U>>>>> getKeyLoaders();

  protected abstract T getValidityKey(EKeyValidity keyValidity, EKeySource keySource);

  public ISnotifyAppProperties getAppProps() {
    return this.appProps;
  }
}
