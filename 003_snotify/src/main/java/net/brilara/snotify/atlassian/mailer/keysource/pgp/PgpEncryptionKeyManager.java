/*
 * Supplies PGP encryption keys by String address, taking the public half of the secret key rings
 * in the configured private key store. Found keys and the time of each lookup live in two static
 * synchronized maps, so every instance in the JVM shares one cache. setCachedKey writes both maps,
 * while the expiry checks read only the timestamp. An entry drops after midnight, or once the
 * admin's expiry timestamp is later than the time it was stored. A missing entry reads as a
 * NOT_FOUND key from the UNKNOWN source.
 */
package net.brilara.snotify.atlassian.mailer.keysource.pgp;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.cryptography.key.loader.pgp.PgpPublicKeyStoreLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.mailer.keysource.AKeyManager;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpEncryptionKeyManager extends AKeyManager<PgpEncryptionKey, String> {

  private static final Logger log = LoggerFactory.getLogger(PgpEncryptionKeyManager.class);

  /**
   * Maps an address to its last found key; an address whose lookup found nothing has no entry here
   * but still has a timestamp in timeCache.
   */
  private static final Map<String, PgpEncryptionKey> keyCache = Collections.synchronizedMap(new HashMap<>());
  private static final Map<String, Calendar> timeCache = Collections.synchronizedMap(new HashMap<>());

  public PgpEncryptionKeyManager(ISnotifyAppProperties appProps) {
    super(appProps);
  }

  @Override
  protected PgpEncryptionKey getCachedKey(String address) {
    // The default key is built on every call, even when the address is cached.
    return keyCache.getOrDefault(address, getValidityKey(EKeyValidity.NOT_FOUND, EKeySource.UNKNOWN));
  }

  @Override
  protected void setCachedKey(String address, PgpEncryptionKey key) throws IOException {
    // A null key removes the entry instead of storing null, yet the timestamp below is still set,
    // so a failed lookup also counts as recent.
    if (key != null) {
      keyCache.put(address, key);
    } else {
      keyCache.remove(address);
    }

    timeCache.put(address, Calendar.getInstance());
  }

  @Override
  protected boolean isCacheAutomaticallyExpired(String address) {
    if (super.isCacheAutomaticallyExpired(address)) {
      return true;
    }

    // Check if any cached key is set for same day (as keys may be expired)
    Calendar cachedTimeStamp = getCachedTimeStamp(address);
    if (cachedTimeStamp == null) {
      log.debug("Cache automatically expired: No cache timestamp.");
      return true;
    }

    // Only the day-of-month field is compared, so an entry stored at 23:59 expires one minute
    // later, at midnight.
    if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) != cachedTimeStamp.get(Calendar.DAY_OF_MONTH)) {
      log.debug("Cache automatically expired: New day.");
      return true;
    }

    return false;
  }

  @Override
  protected boolean isCacheManuallyExpired(String address) {
    if (super.isCacheManuallyExpired(address)) {
      return true;
    }

    // Check if cache expired by manual expire
    Calendar cachedTimeStamp = getCachedTimeStamp(address);
    if (cachedTimeStamp != null) {
      // The property holds epoch milliseconds: an entry stored at 1000 with the property set to
      // 1500 counts as expired, while a null property skips this check.
      Long expireTimeStamp = getAppProps().getLong(EProperty.EXPIRE_KEYS_PRIVATE_TIMESTAMP);
      if (expireTimeStamp != null  && expireTimeStamp > cachedTimeStamp.getTimeInMillis()) {
        log.debug("Cache manually expired: Timestamp expired.");
        return true;
      }
    }

    return false;
  }

  @Override
  protected List<Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<PgpEncryptionKey, String>>>>> getKeyLoaders() {
    List<Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<PgpEncryptionKey, String>>>>> loaders = new ArrayList<>();

    loaders.add(new AbstractMap.SimpleEntry<>(EKeySource.KEYSTORE, this::createKeyStoreLoader));

    return loaders;
  }

  private Optional<IKeyLoader<PgpEncryptionKey, String>> createKeyStoreLoader() {
    ISnotifyAppProperties appProps = getAppProps();
    String location = appProps.getString(EProperty.PRIVATE_PGP_KEYSTORE_LOCATION);
    if (location == null) {
      log.debug("No PGP key store configured to retrieve PGP private keys from.");
      return Optional.empty();
    }
    log.debug("PGP key store configured: {}", location);

    final PGPPublicKeyRingCollection keyRings;
    // Any exception while reading or converting, such as a missing file, yields an empty Optional;
    // the stream is closed on every path.
    try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(location))) {
      // The add-on's own store holds secret key rings: their public part yields the sender's encryption key.
      final List<PGPPublicKeyRing> rings = new ArrayList<>();
      PgpUtil.loadSecretKeys(in).forEach(ring -> rings.add(ring.toCertificate()));
      keyRings = new PGPPublicKeyRingCollection(rings);
    } catch (Exception e) {
      log.error("Could not load PGP key store from location \"" + location + "\". Error message: " + e.getMessage(),
          e);
      return Optional.empty();
    }

    return Optional.of(new PgpPublicKeyStoreLoader(keyRings));
  }

  @Override
  protected PgpEncryptionKey getValidityKey(EKeyValidity validity, EKeySource keySource) {
    return new PgpEncryptionKey(validity, keySource);
  }

  protected Calendar getCachedTimeStamp(String address) {
    return timeCache.get(address);
  }

  /**
   * Replaces only the timestamp and leaves keyCache unchanged, which moves both expiry checks for
   * that address.
   */
  protected void setCachedTimeStamp(String address, Calendar cachedTimeStamp) {
    timeCache.put(address, cachedTimeStamp);
  }

}
