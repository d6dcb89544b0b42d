package net.brilara.cryptography.key.loader.smime;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cms.KeyTransRecipientId;

/**
 * Looks up the decryption key for a recipient ID (issuer and serial number) in a private key
 * store. The store is required. The password is passed through unchecked and may be null.
 */
public class SmimeDecryptionKeyStoreLoader extends AKeyLoader<SmimeDecryptionKey, KeyTransRecipientId> {

	private final KeyStore keyStore;
	private final char[] password;
	private boolean ignoreCriticalExtension;

	public SmimeDecryptionKeyStoreLoader(final KeyStore keyStore, final char[] password) {
		this.keyStore = keyStore;
		this.password = password;
		if (keyStore == null) {
			throw new IllegalArgumentException("Key Store must not be null.");
		}
	}

	@Override
	protected SmimeDecryptionKey loadInternalKey(final KeyTransRecipientId id) throws Exception {
		// The first key entry whose certificate the ID matches gives the key.
		for (Enumeration<String> aliases = keyStore.aliases(); id != null && aliases.hasMoreElements();) {
			final String alias = aliases.nextElement();
			final Certificate cert = keyStore.getCertificate(alias);
			if (keyStore.isKeyEntry(alias) && cert instanceof X509Certificate
					&& id.match(new JcaX509CertificateHolder((X509Certificate) cert))) {
				if (!ignoreCriticalExtension && ((X509Certificate) cert).hasUnsupportedCriticalExtension()) {
					return getValidityKey(EKeyValidity.INVALID);
				}
				SmimeDecryptionKey key = new SmimeDecryptionKey((PrivateKey) keyStore.getKey(alias, password), (X509Certificate) cert);
				key.setKeySource(getKeySource());
				return key;
			}
		}
		return getValidityKey(EKeyValidity.NOT_FOUND);
	}
	
	@Override
	public EKeySource getKeySource() {
		return EKeySource.KEYSTORE;
	}
	
	@Override
	protected SmimeDecryptionKey getValidityKey(EKeyValidity validity) {
		return new SmimeDecryptionKey(validity, getKeySource());
	}

	@Override
	public ECryptographyType getCryptography() {
		return ECryptographyType.SMIME;
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	/**
	 * @param ignoreCriticalExtension
	 *            <code>false</code>: a certificate with a critical extension that is not supported
	 *            gives an INVALID key.
	 */
	public void setIgnoreCriticalExtension(final boolean ignoreCriticalExtension) {
		this.ignoreCriticalExtension = ignoreCriticalExtension;
	}

	@Override
	public String toString() {
		// The password is masked so toString output never shows it.
		return "SmimeDecryptionKeyStoreLoader [keyStore=" + keyStore + ", password=*****]";
	}

}
