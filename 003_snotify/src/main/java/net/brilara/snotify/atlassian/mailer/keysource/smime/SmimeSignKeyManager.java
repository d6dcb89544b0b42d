/*
 * Supplies the S/MIME signing key to the private key manager base class from one source, a PKCS12
 * key store whose location and password come from the app properties. The store is opened only
 * when the supplier listed in getKeyLoaders is called. The result is empty when no location is
 * set, when a configured password can't be read, or when loading fails. getCacheClass names
 * SmimeSignKey for the base class cache, and getValidityKey builds keys that carry only a validity
 * and a source.
 */
package net.brilara.snotify.atlassian.mailer.keysource.smime;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.cryptography.key.loader.smime.SmimeSignKeyStoreLoader;
import net.brilara.cryptography.key.smime.SmimeSignKey;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.mailer.keysource.APrivateKeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmimeSignKeyManager extends APrivateKeyManager<SmimeSignKey, String> {

    private static final Logger log = LoggerFactory.getLogger(SmimeSignKeyManager.class);

    public SmimeSignKeyManager(final ISnotifyAppProperties appProps) {
        super(appProps);
    }

    @Override
    protected List<Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<SmimeSignKey, String>>>>> getKeyLoaders() {
        // Only a KEYSTORE entry is listed, with no LDAP or user source for signing keys.
        final List<Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<SmimeSignKey, String>>>>> loaders = new ArrayList<>();

        loaders.add(new AbstractMap.SimpleEntry<>(EKeySource.KEYSTORE, this::createKeyStoreLoader));

        return loaders;
    }

    private Optional<IKeyLoader<SmimeSignKey, String>> createKeyStoreLoader() {
        final String location = getAppProps().getString(EProperty.PRIVATE_SMIME_KEYSTORE_LOCATION);

        if (location == null) {
            log.debug("No private key store specified. Can't get decryption from key store.");

            return Optional.empty();
        }
        // A null password is accepted when the property is absent, and the store is then loaded
        // with null. A null value while the property exists means the stored password couldn't be
        // read, so loading stops.
        final char[] keyPassword = getAppProps().getPassword(EProperty.PRIVATE_SMIME_KEY_PASSWORD);

        if (keyPassword == null && getAppProps().hasKey(EProperty.PRIVATE_SMIME_KEY_PASSWORD)) {
            log.error("Error retrieving password for S/MIME private key.");

            return Optional.empty();
        }
        try {
            // The PKCS12 type is fixed here, and unlike the public key manager no type property is
            // read.
            final KeyStore ks = KeyStore.getInstance("PKCS12", SecurityUtil.getProvider());

            log.debug("Loading key store from location: {}", location);
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(location))) {
                ks.load(in, keyPassword);
            }

            // zero password
            SecurityUtil.clearPassword(keyPassword);

            log.debug("Loaded key store from location \"{}\" succesfully.", location);
            final SmimeSignKeyStoreLoader loader = new SmimeSignKeyStoreLoader(ks, null);
            // The strict-checking flag is inverted in the same way as in the public key manager.
            loader.setIgnoreCriticalExtension(!getAppProps().getBoolean(EProperty.TWEAK_SMIME_STRICT_CERTIFICATE_CHECKING));

            // The loader is returned without a transformer because its lookup key is already a
            // String.
            return Optional.of(loader);
        } catch (final Exception e) {
            log.error("Could not load key store from location \"" + location + "\". Error message: " + e.getMessage(), e);
            return Optional.empty();
        }
    }

    @Override
    protected SmimeSignKey getValidityKey(final EKeyValidity validity, final EKeySource keySource) {
        return new SmimeSignKey(validity, keySource);
    }

    @Override
    protected Class<SmimeSignKey> getCacheClass() {
        return SmimeSignKey.class;
    }
}
