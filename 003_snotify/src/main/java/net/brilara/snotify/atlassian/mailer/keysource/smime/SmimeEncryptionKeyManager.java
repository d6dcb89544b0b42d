/*
 * Caches S/MIME encryption keys under a String address and builds a loader that reads certificates
 * from the PKCS12 key store named by the private S/MIME properties. The static caches are shared
 * by every instance. Each write also records a Calendar stamp, and the expiry checks use it in two
 * ways. An entry expires when the calendar day changes, or when a configured expiry timestamp is
 * later than the stamp. The key-store loader is the only KEYSTORE source, and it is created on
 * demand from the configured file and password.
 */
package net.brilara.snotify.atlassian.mailer.keysource.smime;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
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
import net.brilara.cryptography.key.loader.smime.SmimeCertificateKeyStoreLoader;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.mailer.keysource.AKeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmimeEncryptionKeyManager extends AKeyManager<SmimeEncryptionKey, String> {

	private static final Logger log = LoggerFactory.getLogger(SmimeEncryptionKeyManager.class);
	/**
	 * Each single map call is synchronized; combined reads of this map and timeCache are not
	 * atomic.
	 */
	private static final Map<String, SmimeEncryptionKey> keyCache = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Calendar.getInstance uses the default time zone and locale, so the day boundary follows that
	 * zone.
	 */
	private static final Map<String, Calendar> timeCache = Collections.synchronizedMap(new HashMap<>());

	public SmimeEncryptionKeyManager(final ISnotifyAppProperties appProps) {
		super(appProps);
	}

	@Override
	protected SmimeEncryptionKey getCachedKey(final String address) {
		// Misses return a new NOT_FOUND/UNKNOWN placeholder instead of null.
		return keyCache.getOrDefault(address, getValidityKey(EKeyValidity.NOT_FOUND, EKeySource.UNKNOWN));
	}

	@Override
	protected void setCachedKey(final String address, final SmimeEncryptionKey key) throws IOException {
		if (key != null) {
			keyCache.put(address, key);
		} else {
			keyCache.remove(address);
		}

		// The stamp is recorded even when the key is null. The absence is then cached until the
		// next expiry, and lookups return the placeholder.
		timeCache.put(address, Calendar.getInstance());
	}

	@Override
	protected boolean isCacheAutomaticallyExpired(final String address) {
		if (super.isCacheAutomaticallyExpired(address)) {
			return true;
		}

		final Calendar cachedTimeStamp = getCachedTimeStamp(address);
		if (cachedTimeStamp == null) {
			log.debug("Cache automatically expired: No cache timestamp.");
			return true;
		}

		final Calendar now = Calendar.getInstance();
		// Expiry follows the calendar day, not a 24-hour age. For example, an entry stamped at
		// 23:59 expires at 00:00. The year is compared too, because the same day-of-year a year
		// later would otherwise match.
		if (now.get(Calendar.YEAR) != cachedTimeStamp.get(Calendar.YEAR)
				|| now.get(Calendar.DAY_OF_YEAR) != cachedTimeStamp.get(Calendar.DAY_OF_YEAR)) {
			log.debug("Cache automatically expired: New day.");
			return true;
		}

		return false;
	}

	@Override
	protected boolean isCacheManuallyExpired(final String address) {
		if (super.isCacheManuallyExpired(address)) {
			return true;
		}

		final Calendar cachedTimeStamp = getCachedTimeStamp(address);
		if (cachedTimeStamp != null) {
			final Long expireTimeStamp = getAppProps().getLong(EProperty.EXPIRE_KEYS_PRIVATE_TIMESTAMP);
			// The value is compared as epoch milliseconds against the stamp, for example property
			// 6,000 against a stamp of 5,000 gives expired. The property is the same private-key
			// expiry timestamp used elsewhere.
			if (expireTimeStamp != null && expireTimeStamp > cachedTimeStamp.getTimeInMillis()) {
				log.debug("Cache manually expired: Timestamp expired.");
				return true;
			}
		}

		return false;
	}

	@Override
	protected List<Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<SmimeEncryptionKey, String>>>>> getKeyLoaders() {
		final List<Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<SmimeEncryptionKey, String>>>>> loaders = new ArrayList<>();

		loaders.add(new AbstractMap.SimpleEntry<>(EKeySource.KEYSTORE, this::createKeyStoreLoader));

		return loaders;
	}

	private Optional<IKeyLoader<SmimeEncryptionKey, String>> createKeyStoreLoader() {
		// Certificates are read from the private S/MIME key store location, the same property the
		// decryption manager uses.
		final String location = getAppProps().getString(EProperty.PRIVATE_SMIME_KEYSTORE_LOCATION);
		if (location == null) {
			log.debug("No private key store specified. Can't get decryption from key store.");
			return Optional.empty();
		}

		final char[] keyPassword = getAppProps().getPassword(EProperty.PRIVATE_SMIME_KEY_PASSWORD);
		// An absent password property allows a null password; a present but unreadable one aborts.
		if (keyPassword == null && getAppProps().hasKey(EProperty.PRIVATE_SMIME_KEY_PASSWORD)) {
			log.error("Error retrieving password for S/MIME private key.");
			return Optional.empty();
		}

		try {
			final KeyStore ks = KeyStore.getInstance("PKCS12", SecurityUtil.getProvider());

			log.debug("Loading key store from location: {}", location);
			try (final BufferedInputStream in = new BufferedInputStream(new FileInputStream(location))) {
				ks.load(in, keyPassword);
			}

			// The password is cleared once the store is loaded, because this loader is built from
			// the store alone and does not need it.
			SecurityUtil.clearPassword(keyPassword);

			log.debug("Loaded key store from location \"{}\" succesfully.", location);
			final SmimeCertificateKeyStoreLoader loader = new SmimeCertificateKeyStoreLoader(ks);
			loader.setIgnoreCriticalExtension(
					!getAppProps().getBoolean(EProperty.TWEAK_SMIME_STRICT_CERTIFICATE_CHECKING));
			return Optional.of(loader);
		} catch (final Exception e) {
			log.error("Could not load key store from location \"" + location + "\". Error message: " + e.getMessage(),
					e);
			return Optional.empty();
		}
	}

	@Override
	protected SmimeEncryptionKey getValidityKey(final EKeyValidity validity, final EKeySource keySource) {
		return new SmimeEncryptionKey(validity, keySource);
	}

	protected Calendar getCachedTimeStamp(final String address) {
		return timeCache.get(address);
	}

	protected void setCachedTimeStamp(final String address, final Calendar cachedTimeStamp) {
		timeCache.put(address, cachedTimeStamp);
	}

}
