/*
 * Finds and caches a recipient's S/MIME certificate, following the same generic key manager
 * pattern as the PGP manager. The only external source is a BKS key store file named in
 * application properties. When that property is absent or the file cannot be loaded, getKeyLoaders
 * returns an empty list. Certificates are cached in per-user properties with their source and a
 * timestamp and are read back through SmimeCachedKeyLoader. isCachedKeyUsable can reject
 * user-supplied certificates by admin setting.
 */
package net.brilara.snotify.atlassian.mailer.keysource.smime;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.brilara.snotify.atlassian.common.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.IUser;
import net.brilara.snotify.atlassian.common.enums.EKeySource;
import net.brilara.snotify.atlassian.common.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.key.publicly.SnotifySmimePublicKey;
import net.brilara.snotify.atlassian.common.util.SecurityUtil;
import net.brilara.snotify.atlassian.mailer.keysource.AKeyManager;
import net.brilara.snotify.atlassian.mailer.keysource.IKeyLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmimeKeyManager extends AKeyManager<SnotifySmimePublicKey> {

	private static final Logger log = LoggerFactory.getLogger(SmimeKeyManager.class);

	public SmimeKeyManager
		(final String address
		,final ISnotifyAppProperties appProps
		,final ISnotifyUserProperties userProps
		) {
		super(address, appProps, userProps);
		log.debug("S/MIME key manager for address: {}", address);
	}

	public SmimeKeyManager
		(final IUser<?> user
		,final ISnotifyAppProperties appProps
		,final ISnotifyUserProperties userProps
		) {
		// This timestamp property name matches the one cachePublicKey writes, which ties cache age
		// to the last store or clear.
		super(user, "net.brilara.snotify.email.smime.timeStamp", appProps, userProps);
		log.debug("S/MIME key manager for user: {}", user);
	}

	/**
	 * @see net.brilara.snotify.atlassian.mailer.keysource.AKeyManager#getKeyLoaders()
	 */
	@Override
	protected List<IKeyLoader<SnotifySmimePublicKey>> getKeyLoaders() {
		final List<IKeyLoader<SnotifySmimePublicKey>> loaders = new ArrayList<>();
		add(loaders, createKeyStoreLoader());
		return loaders;
	}

	private void add
		(final Collection<IKeyLoader<SnotifySmimePublicKey>> loaders,
		final IKeyLoader<SnotifySmimePublicKey> loader) {
		if (loader != null) {
			loaders.add(loader);
		}
	}

	/**
	 * Returns null both when no location is configured and when loading fails. Both paths fall
	 * through to the single return at the end.
	 */
	private IKeyLoader<SnotifySmimePublicKey> createKeyStoreLoader() {
		final String location = getAppProps().getString("net.brilara.snotify.smime.keystoreLocation");
		if (location == null) {
			log.debug("No key store specified. Can't get certificate from key store.");
		} else {
			try {
				// The store type and provider are fixed here, so a file in another format fails to
				// load and is reported by the catch below.
				KeyStore ks = KeyStore.getInstance("BKS", SecurityUtil.getProvider());
				log.debug("Loading key store from location: {}", location);
				try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(location))) {
					// Passing a null password to KeyStore.load skips the store's integrity check,
					// so the file is read without any password.
					ks.load(in, null);
				}
				log.debug("Loaded key store from location \"{}\" succesfully.", location);
				return new SmimeCertificateKeyStoreLoader(ks, getAddress());
			} catch (Exception e) {
				log.error("Could not load key store from location \"" + location + "\". Error message: "
					+ e.getMessage(), e);
			}
		}
		return null;
	}

	@Override
	protected boolean isCachedKeyUsable(final SnotifySmimePublicKey key) {
		// The overwrite switch defaults to true. Only when an admin sets it to false is a cached
		// certificate from the USER source refused; other sources go on to the base check.
		if ((key.getKeySource() == EKeySource.USER)
			&& !getAppProps().getBoolean("net.brilara.snotify.smime.cert.allowUserOverwrite", true)) {
			log.debug("Cached key unusable: User key, but admin does not allow such keys.");
			return false;
		} else {
			return super.isCachedKeyUsable(key);
		}
	}

	@Override
	protected SnotifySmimePublicKey getCachedPublicKey() {
		// No user means no properties to read, so a NOT_FOUND placeholder with UNKNOWN source is
		// returned rather than null.
		if (getUser() == null) {
			log.debug("No user given to retrieve S/MIME public keys from.");
			return getValidityKey(EKeyValidity.NOT_FOUND, EKeySource.UNKNOWN);
		} else {
			final SmimeCachedKeyLoader loader = new SmimeCachedKeyLoader(getUser(), getUserProps());
			return loader.loadKey();
		}
	}

	@Override
	protected void cachePublicKey(final SnotifySmimePublicKey key) throws IOException {
		final IUser<?> user = getUser();
		final ISnotifyUserProperties userProps = getUserProps();
		// Clearing removes the certificate bytes and the source, but the timestamp below is still
		// updated.
		if (key == null) {
			log.debug("Clearing S/MIME key from user properties.");
			userProps.setBytes("net.brilara.snotify.email.smime.cert", null, user);
			userProps.setEnum("net.brilara.snotify.email.smime.keySource", null, user);
		} else {
			log.debug("Storing new S/MIME certificate to user properties: {}", key.getKey());
			userProps.setBytes("net.brilara.snotify.email.smime.cert", key.getEncoded(), user);
			userProps.setEnum("net.brilara.snotify.email.smime.keySource", key.getKeySource(), user);
		}
		userProps.setLong("net.brilara.snotify.email.smime.timeStamp", System.currentTimeMillis(), user);
	}

	/**
	 * @see net.brilara.snotify.atlassian.mailer.keysource.AKeyManager#getValidityKey(net.brilara.snotify.atlassian.common.enums.EKeyValidity,
	 *      net.brilara.snotify.atlassian.common.enums.EKeySource)
	 */
	@Override
	protected SnotifySmimePublicKey getValidityKey(final EKeyValidity validity, final EKeySource keySource) {
		return new SnotifySmimePublicKey(validity, keySource);
	}

}
