/*
 * Provides S/MIME decryption keys, looked up by KeyTransRecipientId, through a single KEYSTORE
 * loader built from a PKCS12 file. The file location and key password come from the app
 * properties. Any missing setting or load failure gives an empty Optional rather than an
 * exception. Caching and expiry are left to APrivateKeyManager.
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
import net.brilara.cryptography.key.loader.smime.SmimeDecryptionKeyStoreLoader;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.mailer.keysource.APrivateKeyManager;
import net.brilara.thirdparty.org.bouncycastle.cms.KeyTransRecipientId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmimeDecryptionKeyManager extends APrivateKeyManager<SmimeDecryptionKey, KeyTransRecipientId> {

	private static final Logger log = LoggerFactory.getLogger(SmimeDecryptionKeyManager.class);

	public SmimeDecryptionKeyManager(final ISnotifyAppProperties appProps) {
		super(appProps);
	}

	@Override
	protected List<Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<SmimeDecryptionKey, KeyTransRecipientId>>>>> getKeyLoaders() {
		final List<Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<SmimeDecryptionKey, KeyTransRecipientId>>>>> loaders = new ArrayList<>();
		loaders.add(new AbstractMap.SimpleEntry<>(EKeySource.KEYSTORE, this::createKeyStoreLoader));
		return loaders;
	}

	private Optional<IKeyLoader<SmimeDecryptionKey, KeyTransRecipientId>> createKeyStoreLoader() {
		final String location = getAppProps().getString(EProperty.PRIVATE_SMIME_KEYSTORE_LOCATION);
		if (location == null) {
			log.debug("No S/MIME key store configured to retrieve S/MIME private keys from.");
			return Optional.empty();
		}

		final char[] keyPassword = getAppProps().getPassword(EProperty.PRIVATE_SMIME_KEY_PASSWORD);
		// A null password is allowed when the property is absent, and the store is then loaded
		// with no password. A present property that still returns null is treated as an error.
		if (keyPassword == null && getAppProps().hasKey(EProperty.PRIVATE_SMIME_KEY_PASSWORD)) {
			log.error("Error retrieving password for S/MIME private key.");
			return Optional.empty();
		}

		log.debug("Loading S/MIME key store from location: {}", location);
		final KeyStore ks;
		try {
			// The provider comes from SecurityUtil rather than the JVM default, and is used to
			// create the PKCS12 store.
			ks = KeyStore.getInstance("PKCS12", SecurityUtil.getProvider());
			try (final BufferedInputStream in = new BufferedInputStream(new FileInputStream(location))) {
				ks.load(in, keyPassword);
			}
			log.debug("Loaded S/MIME key store from location \"{}\" succesfully.", location);
		} catch (final Exception e) {
			log.error("Could not load S/MIME key store from location \"" + location + "\". Error message: "
					+ e.getMessage(), e);
			return Optional.empty();
		}

		// The password is passed on to the loader together with the store and is not cleared here.
		final SmimeDecryptionKeyStoreLoader loader = new SmimeDecryptionKeyStoreLoader(ks, keyPassword);
		// The flag is inverted: strict checking true means critical extensions are not ignored.
		loader.setIgnoreCriticalExtension(
				!getAppProps().getBoolean(EProperty.TWEAK_SMIME_STRICT_CERTIFICATE_CHECKING));
		return Optional.of(loader);
	}

	@Override
	protected SmimeDecryptionKey getValidityKey(final EKeyValidity validity, final EKeySource keySource) {
		return new SmimeDecryptionKey(validity, keySource);
	}

	@Override
	protected Class<SmimeDecryptionKey> getCacheClass() {
		return SmimeDecryptionKey.class;
	}
}
