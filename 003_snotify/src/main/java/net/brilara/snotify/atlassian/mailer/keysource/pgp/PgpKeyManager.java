/*
 * Finds and caches a recipient's PGP public key by plugging PGP-specific pieces into the generic
 * key manager. getKeyLoaders builds up to two loaders from application properties, a key ring file
 * and a key server, and skips any that is not configured or fails to open. Cached keys live in
 * per-user properties. cachePublicKey writes the key bytes, key id, source and a timestamp, and
 * getCachedPublicKey reads them back through PgpCachedKeyLoader. isCachedKeyUsable can veto
 * user-supplied keys by admin setting.
 */
package net.brilara.snotify.atlassian.mailer.keysource.pgp;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.brilara.snotify.atlassian.common.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.IUser;
import net.brilara.snotify.atlassian.common.enums.EKeySource;
import net.brilara.snotify.atlassian.common.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.key.publicly.SnotifyPgpPublicKey;
import net.brilara.snotify.atlassian.common.util.PgpUtil;
import net.brilara.snotify.atlassian.mailer.keysource.AKeyManager;
import net.brilara.snotify.atlassian.mailer.keysource.IKeyLoader;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpKeyManager extends AKeyManager<SnotifyPgpPublicKey> {

	private static final Logger log = LoggerFactory.getLogger(PgpKeyManager.class);

	public PgpKeyManager
		(final String address
		,final ISnotifyAppProperties appProps
		,final ISnotifyUserProperties userProps
		) {
		super(address, appProps, userProps);
		log.debug("PGP key manager for address: {}", address);
	}

	public PgpKeyManager
		(final IUser<?> user
		,final ISnotifyAppProperties appProps
		,final ISnotifyUserProperties userProps
		) {
		// The timestamp property named here is the same one cachePublicKey updates on every store
		// or clear, so the two names must stay in step.
		super(user, "net.brilara.snotify.email.pgp.timeStamp", appProps, userProps);
		log.debug("PGP key manager for user: {}", user);
	}

	/**
	 * @see net.brilara.snotify.atlassian.mailer.keysource.AKeyManager#getKeyLoaders()
	 */
	@Override
	protected List<IKeyLoader<SnotifyPgpPublicKey>> getKeyLoaders() {
		// Loaders are appended key store first, then key server. Either may be absent, so the list
		// is empty when neither location is configured.
		final List<IKeyLoader<SnotifyPgpPublicKey>> loaders = new ArrayList<>();
		add(loaders, createKeyStoreLoader());
		add(loaders, createKeyServerLoader());
		return loaders;
	}

	/**
	 * Drops null loaders, so an unconfigured or failed source simply does not appear in the list.
	 */
	private void add
		(final Collection<IKeyLoader<SnotifyPgpPublicKey>> loaders,
		final IKeyLoader<SnotifyPgpPublicKey> loader) {
		if (loader != null) {
			loaders.add(loader);
		}
	}

	private IKeyLoader<SnotifyPgpPublicKey> createKeyServerLoader() {
		final ISnotifyAppProperties appProps = getAppProps();
		final String keyServer = appProps
			.getString("net.brilara.snotify.pgp.keyserverLocation");
		if (keyServer == null) {
			log.debug("No PGP key server configured to retrieve PGP public keys from.");
			return null;
		} else {
			log.debug("PGP key server configured: {}", keyServer);
			// The property is a negation: the search parameter stays encoded unless the tweak flag
			// is set to true.
			final boolean encodeSearchParam = !appProps
				.getBoolean("net.brilara.snotify.tweak.doNotEncodePgpSearchParam");
			final Long timeout = appProps
				.getLong("net.brilara.snotify.tweak.urlConnectionTimeoutDuringMailing");
			final PgpKeyServerLoader loader = new PgpKeyServerLoader(keyServer, getAddress());
			loader.setEncodeSearchParam(encodeSearchParam);
			// A null or negative timeout leaves the loader's own default in place. For example, -1
			// skips setTimeout, while 0 is passed through.
			if ((timeout != null) && (timeout.intValue() >= 0)) {
				loader.setTimeout(timeout.intValue());
			}
			return loader;
		}
	}

	private IKeyLoader<SnotifyPgpPublicKey> createKeyStoreLoader() {
		final ISnotifyAppProperties appProps = getAppProps();
		final String location = appProps.getString("net.brilara.snotify.pgp.keystoreLocation");
		if (location == null) {
			log.debug("No PGP key store configured to retrieve PGP public keys from.");
			return null;
		} else {
			PGPPublicKeyRingCollection keyRings;
			log.debug("PGP key store configured: {}", location);
			// The key ring file is read afresh each time getKeyLoaders runs, and
			// try-with-resources closes the stream before the loader is built.
			try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(location))) {
				keyRings = PgpUtil.loadPublicKeys(in);
			} catch (final Exception e) {
				log.error(
					"Could not load PGP key store from location \"" + location + "\". Error message: "
						+ e.getMessage(),
					e);
				return null;
			}
			return new PgpPublicKeyStoreLoader(keyRings, getAddress());
		}
	}

	@Override
	protected boolean isCachedKeyUsable(final SnotifyPgpPublicKey key) {
		// The admin switch defaults to true, so user-supplied keys are accepted unless the
		// property is set to false. Keys from other sources always go on to the base check.
		if ((key.getKeySource() == EKeySource.USER)
			&& !getAppProps().getBoolean("net.brilara.snotify.pgp.key.allowUserOverwrite", true)) {
			log.debug("Cached key unusable: User key, but admin does not allow such keys.");
			return false;
		} else {
			return super.isCachedKeyUsable(key);
		}
	}

	@Override
	protected void cachePublicKey(final SnotifyPgpPublicKey key) throws IOException {
		final IUser<?> user = getUser();
		final ISnotifyUserProperties userProps = getUserProps();
		// A null key clears all three key properties, but the timestamp below is still written,
		// recording when the cache was last refreshed even without a key.
		if (key == null) {
			log.debug("Clearing PGP key from user properties.");
			userProps.setBytes("net.brilara.snotify.email.pgp.key", null, user);
			userProps.setLong("net.brilara.snotify.email.pgp.key.id", null, user);
			userProps.setEnum("net.brilara.snotify.email.pgp.keySource", null, user);
		} else {
			log.debug("Storing new PGP key to user properties: {}", key.getMasterKey());
			PGPPublicKey encryptionKey = key.getKey();
			userProps.setBytes("net.brilara.snotify.email.pgp.key", key.getEncoded(), user);
			// The stored id belongs to the key returned by getKey, not to the master key logged
			// above. When getKey returns null, the id property is cleared.
			userProps.setLong("net.brilara.snotify.email.pgp.key.id",
				(encryptionKey == null) ? null : encryptionKey.getKeyID(), user);
			userProps.setEnum("net.brilara.snotify.email.pgp.keySource", key.getKeySource(), user);
		}
		userProps.setLong("net.brilara.snotify.email.pgp.timeStamp", System.currentTimeMillis(), user);
	}

	@Override
	protected SnotifyPgpPublicKey getCachedPublicKey() {
		// Without a user there are no properties to read, so a placeholder key marked NOT_FOUND
		// with UNKNOWN source is returned instead of null.
		if (getUser() == null) {
			log.debug("No user given to retrieve PGP public keys from.");
			return getValidityKey(EKeyValidity.NOT_FOUND, EKeySource.UNKNOWN);
		} else {
			final PgpCachedKeyLoader loader = new PgpCachedKeyLoader(getUser(), getUserProps());
			return loader.loadKey();
		}
	}

	/**
	 * @see net.brilara.snotify.atlassian.mailer.keysource.AKeyManager#getValidityKey(net.brilara.snotify.atlassian.common.enums.EKeyValidity,
	 *      net.brilara.snotify.atlassian.common.enums.EKeySource)
	 */
	@Override
	protected SnotifyPgpPublicKey getValidityKey(final EKeyValidity validity, final EKeySource keySource) {
		// Builds a key object that carries only a status and a source, used to report outcomes
		// such as not found in place of a real key.
		return new SnotifyPgpPublicKey(validity, keySource);
	}

}
