/*
 * Builds the loader that supplies PGP signing keys, indexed by a String. It reads the secret key
 * ring file named in the app properties and passes on the configured private key password. The
 * single KEYSTORE supplier reads the file each time it is invoked. Any missing setting or read
 * error ends in an empty Optional plus a log entry rather than an exception.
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
import net.brilara.cryptography.key.loader.pgp.PgpSignKeyStoreLoader;
import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.mailer.keysource.APrivateKeyManager;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpSignKeyManager extends APrivateKeyManager<PgpSignKey, String> {

  private static final Logger log = LoggerFactory.getLogger(PgpSignKeyManager.class);

  public PgpSignKeyManager(ISnotifyAppProperties appProps) {
    super(appProps);
  }

  @Override
  protected List<Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<PgpSignKey, String>>>>> getKeyLoaders() {
    List<Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<PgpSignKey, String>>>>> loaders = new ArrayList<>();

    loaders.add(new AbstractMap.SimpleEntry<>(EKeySource.KEYSTORE, this::createKeyStoreLoader));

    return loaders;
  }

  private Optional<IKeyLoader<PgpSignKey, String>> createKeyStoreLoader() {
    ISnotifyAppProperties appProps = getAppProps();
    String location = appProps.getString(EProperty.PRIVATE_PGP_KEYSTORE_LOCATION);
    if (location == null) {
      log.debug("No PGP key store configured to retrieve PGP private keys from.");
      return Optional.empty();
    }

    // A password property that exists but cannot be read aborts loading, while an absent property
    // passes null to the loader.
    char[] keyPassword = getAppProps().getPassword(EProperty.PRIVATE_PGP_KEY_PASSWORD);
    if (keyPassword == null && getAppProps().hasKey(EProperty.PRIVATE_PGP_KEY_PASSWORD)) {
      log.error("Error retrieving password for PGP private key.");
      return Optional.empty();
    }

    log.debug("PGP key store configured: {}", location);
    final PGPSecretKeyRingCollection keyRings;
    // Exceptions of any kind are caught, including a missing file or bad ring data, and the stream
    // closes either way.
    try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(location))) {
      keyRings = PgpUtil.loadSecretKeys(in);
    } catch (Exception e) {
      log.error("Could not load PGP key store from location \"" + location + "\". Error message: " + e.getMessage(),
          e);
      return Optional.empty();
    }

    return Optional.of(new PgpSignKeyStoreLoader(keyRings, keyPassword));
  }

  /**
   * The returned key carries only a validity state and a source, with no key material.
   */
  @Override
  protected PgpSignKey getValidityKey(EKeyValidity validity, EKeySource keySource) {
    return new PgpSignKey(validity, keySource);
  }

  /**
   * Tells the base class which key class this manager handles.
   */
  @Override
  protected Class<PgpSignKey> getCacheClass() {
    return PgpSignKey.class;
  }

}
