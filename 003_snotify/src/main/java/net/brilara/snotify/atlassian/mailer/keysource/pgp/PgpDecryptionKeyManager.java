/*
 * Builds the loader that supplies PGP private keys for decryption, indexed by a Long. The keys
 * come from the single secret key ring file named in the app properties. getKeyLoaders hands out
 * one KEYSTORE entry whose supplier calls createKeyStoreLoader, so the file is opened and parsed
 * each time the supplier is invoked, not when the manager is built. Each failure along that path
 * (no location, unreadable password, unreadable file) ends in an empty Optional and a log entry,
 * never an exception.
 */
package net.brilara.snotify.atlassian.mailer.keysource.pgp;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.cryptography.key.loader.pgp.PgpDecryptionKeyStoreLoader;
import net.brilara.cryptography.key.pgp.PgpDecryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.mailer.keysource.APrivateKeyManager;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpDecryptionKeyManager extends APrivateKeyManager<PgpDecryptionKey, Long> {

  private static final Logger log = LoggerFactory.getLogger(PgpDecryptionKeyManager.class);

  public PgpDecryptionKeyManager(ISnotifyAppProperties appProps) {
    super(appProps);
  }

  /**
   * Returns a fresh mutable list on each call; the supplier is a method reference, so
   * configuration is read only when it is invoked.
   */
  @Override
  protected List<Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<PgpDecryptionKey, Long>>>>> getKeyLoaders() {
    List<Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<PgpDecryptionKey, Long>>>>> loaders = new ArrayList<>();

    loaders.add(new AbstractMap.SimpleEntry<>(EKeySource.KEYSTORE, this::createKeyStoreLoader));

    return loaders;
  }

  private Optional<IKeyLoader<PgpDecryptionKey, Long>> createKeyStoreLoader() {
    ISnotifyAppProperties appProps = getAppProps();
    String location = appProps.getString(EProperty.PRIVATE_PGP_KEYSTORE_LOCATION);
    if (location == null) {
      log.debug("No PGP key store configured to retrieve PGP private keys from.");
      return Optional.empty();
    }

    // A null password while the property exists means it could not be read, so loading stops here;
    // when the property is absent altogether, null is passed on to the loader as the password.
    char[] keyPassword = getAppProps().getPassword(EProperty.PRIVATE_PGP_KEY_PASSWORD);
    if (keyPassword == null && getAppProps().hasKey(EProperty.PRIVATE_PGP_KEY_PASSWORD)) {
      log.error("Error retrieving password for PGP private key.");
      return Optional.empty();
    }

    log.debug("Loading PGP key store from location: {}", location);
    final PGPSecretKeyRingCollection keyRings;
    // Any exception is caught below, including a missing file or a malformed key ring, and
    // try-with-resources closes the stream on both paths.
    try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(location))) {
      keyRings = PgpUtil.loadSecretKeys(in);
      log.debug("Loaded PGP key store from location \"{}\" succesfully.", location);
    } catch (Exception e) {
      log.error("Could not load PGP key store from location \"" + location + "\". Error message: " + e.getMessage(),
          e);
      return Optional.empty();
    }

    return Optional.of(new PgpDecryptionKeyStoreLoader(keyRings, keyPassword));
  }

  /**
   * Creates a key that holds only a validity state and a source, with no key material.
   */
  @Override
  protected PgpDecryptionKey getValidityKey(EKeyValidity validity, EKeySource keySource) {
    return new PgpDecryptionKey(validity, keySource);
  }

  @Override
  protected Class<PgpDecryptionKey> getCacheClass() {
    return PgpDecryptionKey.class;
  }

}
