/*
 * Answers S/MIME encryption key lookups from a Bouncy Castle certificate Store, such as one read
 * from a P7B bundle. It converts the Store into a BKS KeyStore and delegates to
 * SmimeCertificateKeyStoreLoader. The conversion is repeated on every lookup, and nothing is
 * cached between calls.
 */
package net.brilara.cryptography.key.loader.smime;

import java.security.KeyStore;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.util.Store;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmimeCertificateP7bLoader extends AKeyLoader<SmimeEncryptionKey, String> {

	private static final Logger log = LoggerFactory.getLogger(SmimeCertificateP7bLoader.class);

	private final Store<X509CertificateHolder> keyStore;
	private boolean ignoreCriticalExtension;

	public SmimeCertificateP7bLoader(final Store<X509CertificateHolder> keyStore) {
		this.keyStore = keyStore;
		if (keyStore == null) {
			throw new IllegalArgumentException("Key Store must not be null.");
		}
	}

	@Override
	protected SmimeEncryptionKey loadInternalKey(final String email) throws Exception {
		log.info("Looking up S/MIME certificate for email <{}> in P7B store.", email);
		KeyStore convertedKeyStore = SmimeUtil.convertToKeyStore(getKeyStore(), "BKS", null);
		SmimeCertificateKeyStoreLoader loader = new SmimeCertificateKeyStoreLoader(convertedKeyStore);
		// The flag is copied at call time, so setIgnoreCriticalExtension takes effect on the next
		// lookup; the key, with its validity and KEYSTORE source, is returned as the delegate's
		// loadKey gives it.
		loader.setIgnoreCriticalExtension(ignoreCriticalExtension);
		return loader.loadKey(email);
	}

	@Override
	public EKeySource getKeySource() {
		return EKeySource.KEYSTORE;
	}
	
	@Override
	protected SmimeEncryptionKey getValidityKey(EKeyValidity validity) {
		return new SmimeEncryptionKey(validity, getKeySource());
	}

	public Store<X509CertificateHolder> getKeyStore() {
		return keyStore;
	}

	@Override
	public ECryptographyType getCryptography() {
		return ECryptographyType.SMIME;
	}

	public void setIgnoreCriticalExtension(final boolean ignoreCriticalExtension) {
		this.ignoreCriticalExtension = ignoreCriticalExtension;
	}

}
