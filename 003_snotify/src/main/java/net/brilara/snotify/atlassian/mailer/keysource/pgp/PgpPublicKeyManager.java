/*
 * Looks up PGP public keys for a user from a local key store and from a key server, and caches the
 * chosen key in that user's own properties. getKeyLoaders lists a KEYSTORE supplier and then a
 * KEYSERVER supplier. Each supplier builds its loader from the app properties when invoked and
 * returns an empty Optional when the source is unconfigured or fails. KeyLoaderTransformer wraps
 * every loader with a function that turns the IUser into the lookup value the inner loader takes,
 * built from the user's e-mail. The cache holds the encoded key, key ID, source and a timestamp
 * under EMAIL_PGP_TIME_STAMP, the same property passed to the base constructor.
 */
package net.brilara.snotify.atlassian.mailer.keysource.pgp;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.cryptography.key.loader.KeyLoaderTransformer;
import net.brilara.cryptography.key.loader.pgp.PgpGlobalDirectoryLoader;
import net.brilara.cryptography.key.loader.pgp.PgpKeyBoxLoader;
import net.brilara.cryptography.key.loader.pgp.PgpKeyServerLoader;
import net.brilara.cryptography.key.loader.pgp.PgpPublicKeyStoreLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.security.access.pgp.PgpUserKeyLoader;
import net.brilara.snotify.atlassian.common.user.IUser;
import net.brilara.snotify.atlassian.mailer.keysource.APublicKeyManager;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBox;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpPublicKeyManager extends APublicKeyManager<PgpEncryptionKey, IUser<?>> {

  private static final Logger log = LoggerFactory.getLogger(PgpPublicKeyManager.class);

  public PgpPublicKeyManager(ISnotifyAppProperties appProps, ISnotifyUserProperties userProps) {
    super(EProperty.EMAIL_PGP_TIME_STAMP, appProps, userProps);
  }

  @Override
  protected List<Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<PgpEncryptionKey, IUser<?>>>>>> getKeyLoaders() {
    List<Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<PgpEncryptionKey, IUser<?>>>>>> loaders = new ArrayList<>();

    // The store comes first and the server second, in the order the list is built.
    loaders.add(new AbstractMap.SimpleEntry<>(EKeySource.KEYSTORE, this::createKeyStoreLoader));
    loaders.add(new AbstractMap.SimpleEntry<>(EKeySource.KEYSERVER, this::createKeyServerLoader));

    return loaders;
  }

  private Optional<IKeyLoader<PgpEncryptionKey, IUser<?>>> createKeyServerLoader() {
    ISnotifyAppProperties appProps = getAppProps();

    String keyServer = appProps.getString(EProperty.PUBLIC_KEYSERVER_PGP_LOCATION);
    if (keyServer == null) {
      log.debug("No PGP key server configured to retrieve PGP public keys from.");
      return Optional.empty();
    }
    log.debug("PGP key server configured: {}", keyServer);

    if (keyServer.startsWith("ldap")) {
      return createPgpGlobalDirectoryLoader(keyServer);
    } else {
      return createHkpKeyServerLoader(keyServer);
    }
  }

  private Optional<IKeyLoader<PgpEncryptionKey, IUser<?>>> createPgpGlobalDirectoryLoader(String keyServer) {
    URI uri;
    try {
      uri = new URI(keyServer);
    } catch (URISyntaxException e) {
      log.error("Could not parse key server URL '" + keyServer + "'. Error message: " + e.getMessage(), e);
      return Optional.empty();
    }

    LdapConnector connector = new LdapConnector();
    connector.setHost(uri.getHost());
    // java.net.URI returns -1 when the URL names no port, and that value is passed on unchanged.
    connector.setPort(uri.getPort());
    // Only the exact scheme "ldaps" turns on SSL; "ldap" connects without it.
    connector.setSsl("ldaps".equals(uri.getScheme()));

    PgpGlobalDirectoryLoader loader = new PgpGlobalDirectoryLoader(connector);

    // Each user maps to a pair with null as the first element and the e-mail address as the
    // second.
    return Optional.of(KeyLoaderTransformer.create(loader, u -> Pair.of(null, u.getEmail())));
  }

  private Optional<IKeyLoader<PgpEncryptionKey, IUser<?>>> createHkpKeyServerLoader(String keyServer) {
    ISnotifyAppProperties appProps = getAppProps();

    // The tweak is phrased in the negative, so search parameters are encoded unless the admin sets
    // it to true.
    final boolean encodeSearchParam = !appProps.getBoolean(EProperty.TWEAK_DO_NOT_ENCODE_PGP_SEARCH_PARAMETER);
    final Long timeout = appProps.getLong(EProperty.TWEAK_URL_CONNECTION_TIMEOUT);

    PgpKeyServerLoader loader = new PgpKeyServerLoader(keyServer);
    loader.setEncodeSearchParam(encodeSearchParam);
    // A missing or negative timeout leaves setTimeout uncalled; otherwise the long is narrowed
    // with intValue, so 5000 stays 5000.
    if (timeout != null && timeout.intValue() >= 0) {
      loader.setTimeout(timeout.intValue());
    }
    return Optional.of(KeyLoaderTransformer.create(loader, u -> u.getEmail()));
  }

  private Optional<IKeyLoader<PgpEncryptionKey, IUser<?>>> createKeyStoreLoader() {
    String location = getAppProps().getString(EProperty.PUBLIC_KEYSTORE_PGP_LOCATION);
    if (location == null) {
      log.debug("No key store specified. Can't get key from key store.");
      return Optional.empty();
    }

    String type = getAppProps().getString(EProperty.PUBLIC_KEYSTORE_PGP_TYPE);
    // This check must come before the switch, since switching on a null String throws
    // NullPointerException.
    if (type == null) {
      log.debug("No key store type specified. Can't get key from key store.");
      return Optional.empty();
    }
    log.debug("Key store type: {}", type);

    // Type names match case-sensitively, so "keyring" falls to the default branch and logs an
    // error.
    switch (type) {
      case "KEYRING":
        return createKeyringKeyStoreLoader(location);
      case "KBX":
        return createKeyBoxKeyStoreLoader(location);
      default:
        log.error("Could not load key store from location \"{}\". Unknown key store type encountered: {}", location,
            type);
        return Optional.empty();
    }
  }

  private Optional<IKeyLoader<PgpEncryptionKey, IUser<?>>> createKeyringKeyStoreLoader(String location) {
    log.debug("PGP key store configured: {}", location);
    // The whole file is parsed before the loader exists, so a bad file fails here with a logged
    // error and an empty Optional.
    try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(location))) {
      final PGPPublicKeyRingCollection keyRings = PgpUtil.loadPublicKeys(in);
      return Optional
          .of(KeyLoaderTransformer.create(new PgpPublicKeyStoreLoader(keyRings), u -> u.getEmail()));
    } catch (Exception e) {
      log.error("Could not load PGP key store from location \"" + location + "\". Error message: " + e.getMessage(),
          e);
      return Optional.empty();
    }
  }

  private Optional<IKeyLoader<PgpEncryptionKey, IUser<?>>> createKeyBoxKeyStoreLoader(String location) {
    log.debug("KeyBox key store configured: {}", location);
    try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(location))) {
      final KeyBox kbx = PgpUtil.loadKeyBox(in);
      return Optional.of(KeyLoaderTransformer.create(new PgpKeyBoxLoader(kbx), u -> u.getEmail()));
    } catch (Exception e) {
      log.error("Could not load PGP key store from location \"" + location + "\". Error message: " + e.getMessage(),
          e);
      return Optional.empty();
    }
  }

  @Override
  protected boolean isCachedKeyUsable(PgpEncryptionKey key, IUser<?> user) {
    // Do base check first
    if (!super.isCachedKeyUsable(key, user)) {
      return false;
    }

    // A cached user key is only usable if the admin allows user keys
    if (key.getKeySource() == EKeySource.USER && !getAppProps().getBoolean(EProperty.ALLOW_PGP_PUBLIC_KEY_OVERWRITE)) {
      log.debug("Cached key unusable: User key, but admin does not allow such keys.");
      return false;
    }

    return true;
  }

  @Override
  protected void setCachedKey(IUser<?> user, PgpEncryptionKey key) throws IOException {
    ISnotifyUserProperties userProps = getUserProps();

    // All three key properties are cleared together so that no stale ID or source outlives the
    // key.
    if (key == null) {
      log.debug("Clearing PGP key from user properties.");
      userProps.setBytes(EProperty.EMAIL_PGP_KEY, null, user);
      userProps.setLong(EProperty.EMAIL_PGP_KEY_ID, null, user);
      userProps.setEnum(EProperty.EMAIL_PGP_KEY_SOURCE, null, user);
    } else {
      log.debug("Storing new PGP key to user properties: {}", key.getMasterKey());

      PGPPublicKey encryptionKey = key.getKey();
      userProps.setBytes(EProperty.EMAIL_PGP_KEY, key.getEncoded(), user);
      // A key object without a PGPPublicKey stores a null ID, while its encoded form is still
      // saved.
      userProps.setLong(EProperty.EMAIL_PGP_KEY_ID, encryptionKey == null ? null : encryptionKey.getKeyID(), user);
      userProps.setEnum(EProperty.EMAIL_PGP_KEY_SOURCE, key.getKeySource(), user);
    }

    // The timestamp is written after both branches, so clearing a key also counts as a fresh cache
    // write.
    userProps.setLong(EProperty.EMAIL_PGP_TIME_STAMP, System.currentTimeMillis(), user);
  }

  @Override
  protected PgpEncryptionKey getCachedKey(IUser<?> user) {
    // For a user that isActualUser rejects, a NOT_FOUND key is returned without reading any
    // properties.
    if (!user.isActualUser()) {
      log.debug("No user given to retrieve PGP public keys from.");
      return getValidityKey(EKeyValidity.NOT_FOUND, EKeySource.UNKNOWN);
    }

    // The key is rebuilt from the user properties on each call; this object holds no copy of it.
    PgpUserKeyLoader loader = new PgpUserKeyLoader(getUserProps());
    return loader.loadKey(user);
  }

  @Override
  protected PgpEncryptionKey getValidityKey(EKeyValidity validity, EKeySource keySource) {
    return new PgpEncryptionKey(validity, keySource);
  }

}
