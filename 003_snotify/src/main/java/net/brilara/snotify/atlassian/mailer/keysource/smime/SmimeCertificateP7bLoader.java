package net.brilara.snotify.atlassian.mailer.keysource.smime;

import java.security.KeyStore;

import net.brilara.snotify.atlassian.common.enums.EKeySource;
import net.brilara.snotify.atlassian.common.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.key.publicly.SnotifySmimePublicKey;
import net.brilara.snotify.atlassian.common.util.SmimeUtil;
import net.brilara.snotify.atlassian.mailer.keysource.AKeyLoader;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.util.Store;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapts a PKCS#7 certificate bundle to the key store lookup by converting it and delegating, so
 * the lookup rules live in one place.
 */
public class SmimeCertificateP7bLoader extends AKeyLoader<SnotifySmimePublicKey> {

	private static final Logger log = LoggerFactory.getLogger(SmimeCertificateP7bLoader.class);

	private final Store<X509CertificateHolder> keyStore;
	private final String email;

	public SmimeCertificateP7bLoader(final Store<X509CertificateHolder> keyStore, final String email) {
		this.keyStore = keyStore;
		this.email = email;
		if (keyStore == null) {
			throw new IllegalArgumentException("Key Store must not be null.");
		}
		if (email == null) {
			throw new IllegalArgumentException("Email must not be null.");
		}
	}

	@Override
	protected SnotifySmimePublicKey loadInternalKey() throws Exception {
		log.info("Looking up S/MIME certificate for email <{}> in P7B store.", getEmail());
		// Conversion errors are not caught and propagate. The delegate then applies its order: a
		// valid encryption certificate first, any certificate for the email second.
		KeyStore convertedKeyStore = SmimeUtil.convertToKeyStore(getKeyStore(), "BKS", null);
		SmimeCertificateKeyStoreLoader loader = new SmimeCertificateKeyStoreLoader(convertedKeyStore, getEmail());
		return loader.loadKey();
	}

	@Override
	public EKeySource getKeySource() {
		return EKeySource.KEYSTORE;
	}
	
	@Override
	protected SnotifySmimePublicKey getValidityKey(EKeyValidity validity) {
		return new SnotifySmimePublicKey(validity, getKeySource());
	}

	public Store<X509CertificateHolder> getKeyStore() {
		return keyStore;
	}

	public String getEmail() {
		return email;
	}

}
