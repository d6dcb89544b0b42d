package net.brilara.snotify.atlassian.mailer.keysource.smime;

import java.security.KeyStore;

import net.brilara.snotify.atlassian.common.enums.EKeySource;
import net.brilara.snotify.atlassian.common.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.key.secret.SnotifySmimeDecryptionKey;
import net.brilara.snotify.atlassian.mailer.keysource.AKeyLoader;

/**
 * Wraps a private key store as a decryption key. The store is required. The password is passed
 * through unchecked and may be null.
 */
public class SmimeDecryptionKeyStoreLoader extends AKeyLoader<SnotifySmimeDecryptionKey> {

	private final KeyStore keyStore;
	private final char[] password;

	public SmimeDecryptionKeyStoreLoader(final KeyStore keyStore, final char[] password) {
		this.keyStore = keyStore;
		this.password = password;
		if (keyStore == null) {
			throw new IllegalArgumentException("Key Store must not be null.");
		}
	}

	@Override
	protected SnotifySmimeDecryptionKey loadInternalKey() throws Exception {
		SnotifySmimeDecryptionKey key = new SnotifySmimeDecryptionKey(keyStore, password);
		key.setKeySource(getKeySource());
		return key;
	}
	
	@Override
	public EKeySource getKeySource() {
		return EKeySource.KEYSTORE;
	}
	
	@Override
	protected SnotifySmimeDecryptionKey getValidityKey(EKeyValidity validity) {
		return new SnotifySmimeDecryptionKey(validity, getKeySource());
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	@Override
	public String toString() {
		// The password is masked so toString output never shows it.
		return "SmimeDecryptionKeyStoreLoader [keyStore=" + keyStore + ", password=*****]";
	}

}
