/*
 * Caches PGP validation keys under a Long id and builds a loader that reads them from a keyring
 * file named in the app properties. Both caches are static, so every instance in the JVM shares
 * them. Each key write also stamps the time. The expiry checks compare that stamp against a
 * one-day age limit and a configured expiry timestamp. The key-store loader is offered as the
 * single KEYSTORE source, and it is created only when a location is set and the key store type is
 * KEYRING.
 */
package net.brilara.snotify.atlassian.mailer.keysource.pgp;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.cryptography.key.loader.pgp.PgpValidationKeyStoreLoader;
import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.mailer.keysource.AKeyManager;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpValidationKeyManager extends AKeyManager<PgpValidationKey, Long> {

	private static final Logger log = LoggerFactory.getLogger(PgpValidationKeyManager.class);
	/**
	 * Shared by every instance. Each single get, put or remove is synchronized, but a sequence of
	 * calls on this map and timeCache is not atomic as a whole.
	 */
	private static final Map<Long, PgpValidationKey> keyCache = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Holds the time of the last setCachedKey per id. It also holds stamps for ids whose key was
	 * removed, so a failed lookup is remembered too.
	 */
	private static final Map<Long, Instant> timeCache = Collections.synchronizedMap(new HashMap<>());

	public PgpValidationKeyManager(final ISnotifyAppProperties appProps) {
		super(appProps);
	}

	@Override
	protected PgpValidationKey getCachedKey(final Long forId) {
		// Never returns null. A missing id yields a fresh NOT_FOUND/UNKNOWN placeholder, and
		// getOrDefault builds that placeholder on every call, even on a hit.
		return keyCache.getOrDefault(forId, getValidityKey(EKeyValidity.NOT_FOUND, EKeySource.UNKNOWN));
	}

	@Override
	protected void setCachedKey(final Long forId, final PgpValidationKey key) throws IOException {
		if (key != null) {
			keyCache.put(forId, key);
		} else {
			keyCache.remove(forId);
		}

		// The stamp is written even when the key is null. A miss therefore counts as fresh, and
		// callers get the NOT_FOUND placeholder until one of the expiry checks fires.
		timeCache.put(forId, Instant.now());
	}

	@Override
	protected boolean isCacheAutomaticallyExpired(final Long forId) {
		if (super.isCacheAutomaticallyExpired(forId)) {
			return true;
		}

		final Instant cachedTimeStamp = getCachedTimeStamp(forId);
		if (cachedTimeStamp == null) {
			log.debug("Cache automatically expired: No cached key.");
			return true;
		}

		// The limit is measured in elapsed time. For an entry stamped at 10:00, the check at 10:00
		// the next day gives now-1d equal to the stamp, so isAfter is false and the entry is kept;
		// at 10:01 it is expired.
		if (Instant.now().minus(1, ChronoUnit.DAYS).isAfter(cachedTimeStamp)) {
			log.debug("Cache automatically expired: One day passed.");
			return true;
		}

		return false;
	}

	@Override
	protected boolean isCacheManuallyExpired(final Long forId) {
		if (super.isCacheManuallyExpired(forId)) {
			return true;
		}

		final Instant cachedTimeStamp = getCachedTimeStamp(forId);
		if (cachedTimeStamp != null) {
			final Long expireTimeStamp = getAppProps().getLong(EProperty.EXPIRE_KEYS_PRIVATE_TIMESTAMP);
			// The property is read as epoch milliseconds. For a stamp at 5,000 ms and a property
			// of 6,000, the entry is expired; a property of 4,000 or none keeps it.
			if (expireTimeStamp != null && expireTimeStamp > cachedTimeStamp.toEpochMilli()) {
				log.debug("Cache manually expired: Timestamp expired.");
				return true;
			}
		}

		return false;
	}

	@Override
	protected List<Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<PgpValidationKey, Long>>>>> getKeyLoaders() {
		final List<Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<PgpValidationKey, Long>>>>> loaders = new ArrayList<>();

		// The supplier is only a method reference, so the keyring file is read each time the
		// supplier is invoked, not when this list is built.
		loaders.add(new AbstractMap.SimpleEntry<>(EKeySource.KEYSTORE, this::createKeyStoreLoader));

		return loaders;
	}

	private Optional<IKeyLoader<PgpValidationKey, Long>> createKeyStoreLoader() {
		final ISnotifyAppProperties appProps = getAppProps();

		final String location = appProps.getString(EProperty.PUBLIC_KEYSTORE_PGP_LOCATION);
		if (location == null) {
			log.debug("No PGP key store configured to retrieve PGP public keys from.");
			return Optional.empty();
		}

		final String keyStoreType = appProps.getString(EProperty.PUBLIC_KEYSTORE_PGP_TYPE);
		// A null or any other type string also takes this branch.
		if (!"KEYRING".equals(keyStoreType)) {
			log.debug("Cannot load validation keys from a non-keyring type key store.");
			return Optional.empty();
		}

		log.debug("PGP key store configured: {}", location);
		final PGPPublicKeyRingCollection keyRings;
		try (final BufferedInputStream in = new BufferedInputStream(new FileInputStream(location))) {
			keyRings = PgpUtil.loadPublicKeys(in);
		} catch (final Exception e) {
			log.error("Could not load PGP key store from location \"" + location + "\". Error message: "
					+ e.getMessage(), e);
			return Optional.empty();
		}

		return Optional.of(new PgpValidationKeyStoreLoader(keyRings));
	}

	@Override
	protected PgpValidationKey getValidityKey(final EKeyValidity validity, final EKeySource keySource) {
		return new PgpValidationKey(validity, keySource);
	}

	protected Instant getCachedTimeStamp(final Long id) {
		return timeCache.get(id);
	}

	protected void setCachedTimeStamp(final Long id, final Instant cachedTimeStamp) {
		timeCache.put(id, cachedTimeStamp);
	}

}
