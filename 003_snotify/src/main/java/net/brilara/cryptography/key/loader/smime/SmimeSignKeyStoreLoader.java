/*
 * Looks up a signing certificate and its private key for an email address in a Java KeyStore and
 * wraps them in a SmimeSignKey, then adds the issuer certificates found in the same store.
 * Failures are not thrown to the caller; they come back as a SmimeSignKey carrying only a validity
 * state (NOT_FOUND, INVALID or ERROR) and the KEYSTORE source. The key store and password are
 * fixed at construction, while the critical extension check can be switched off by the setter
 * before loading.
 */
package net.brilara.cryptography.key.loader.smime;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.smime.SmimeSignKey;
import net.brilara.cryptography.util.SmimeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves an S/MIME private key for a given email address from a key store.
 */
public class SmimeSignKeyStoreLoader extends AKeyLoader<SmimeSignKey, String> {
	private static final Logger log = LoggerFactory.getLogger(SmimeSignKeyStoreLoader.class);

	private final KeyStore keyStore;
	private final char[] password;
	/**
	 * Defaults to false, so certificates with unsupported critical extensions are rejected unless
	 * the setter is called.
	 */
	private boolean ignoreCriticalExtension;

	public SmimeSignKeyStoreLoader(KeyStore keyStore, char[] password) {
		this.keyStore = keyStore;
		this.password = password;

		// Only the key store is checked; a null password is passed through to the private key
		// lookup unchanged.
		if (keyStore == null) {
			throw new IllegalArgumentException("Key Store must not be null.");
		}
	}

	@Override
	protected SmimeSignKey loadInternalKey(String email) throws Exception {
		log.debug("Looking up private key for email: <{}>", email);

		// Any exception from lookup or chain building becomes an ERROR validity key, so callers
		// always receive a key object instead of an exception.
		try {
			SmimeSignKey key = getValidKey(email);
			// Add intermediate certificates.
			buildCertChain(key);
			return key;
		} catch (Exception e) {
			log.error("Could not load private key. Error message: " + e.getMessage(), e);
			return getValidityKey(EKeyValidity.ERROR);
		}
	}

	private SmimeSignKey getValidKey(String email) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
		X509Certificate cert = SmimeUtil.getValidCertForEmail(getKeyStore(), email, EKeyPurpose.SIGNING);
		if (cert == null) {
			log.info("Found no valid certificate for email <{}> in private key store.", email);
			return getValidityKey(EKeyValidity.NOT_FOUND);
		}
		// The INVALID key is returned before the private key is read, so the password is never
		// used for such a certificate.
		if (!ignoreCriticalExtension && cert.hasUnsupportedCriticalExtension()) {
			log.info("Certificate for email <{}> has an unsupported critical extension.", email);
			return getValidityKey(EKeyValidity.INVALID);
		}

		// The alias is read only for the warning, to tell the operator where the missing private
		// key is expected.
		PrivateKey privateKey = SmimeUtil.getPrivateKeyForCert(getKeyStore(), cert, password);
		if (privateKey == null) {
			String alias = getKeyStore().getCertificateAlias(cert);
			log.warn("Found a valid certificate for email <{}> in private key store, but not the corresponding private key. " +
					"Please make sure that the private key for the certificate with serial number {} is stored in the key store at alias \"{}\".",
					email, SmimeUtil.getSerialNumber(cert), alias);
			return getValidityKey(EKeyValidity.NOT_FOUND);
		}

		log.info("Found valid signing key for <{}>.", email);
		// Only the key type is logged, never the key material.
		log.trace("Used private key: {} ({})", privateKey.getAlgorithm(), privateKey.getFormat());
		log.trace("Used certificate: {}", cert);

		SmimeSignKey snotifyKey = new SmimeSignKey(privateKey, cert);
		snotifyKey.setKeySource(EKeySource.KEYSTORE);
		return snotifyKey;
	}

	private void buildCertChain(SmimeSignKey key) throws KeyStoreException {
		// NOT_FOUND and INVALID keys from getValidKey arrive here too and are returned without any
		// chain lookup.
		if (!key.isValid()) {
			return;
		}

		log.debug("Looking up intermediate certificates.");

		X509Certificate publicCert = key.getPublicCert();

		// Retrieve chain from key store if possible
		String alias = getKeyStore().getCertificateAlias(publicCert);
		Certificate[] chain = getKeyStore().getCertificateChain(alias);
		// A stored chain of length one holds only the signer itself, so it falls through to the
		// manual lookup. For a chain [leaf, int1, int2, root], the loop adds int1 and int2 and
		// skips the leaf at index zero.
		if(chain != null && chain.length > 1) {
			log.debug("Found {} intermediate certificate(s).", chain.length - 2);
			for(int i = 1; i < chain.length - 1; i++) {
				key.getIntermediateCerts().add((X509Certificate)chain[i]);
			}
			X509Certificate lastCert = (X509Certificate)chain[chain.length - 1];
			// The last certificate is added only when it is not self-signed; a self-signed root at
			// the end is left out.
			if(!lastCert.getSubjectX500Principal().equals(lastCert.getIssuerX500Principal())) {
				key.getIntermediateCerts().add(lastCert);
			}
			log.trace("Found intermediate certificates: {}", key.getIntermediateCerts());
			return;
		}

		// Fall back to manual lookup
		if (log.isTraceEnabled()) {
			log.trace("Listing all certificates in key store.");
			Enumeration<String> ksAliases = getKeyStore().aliases();
			while (ksAliases.hasMoreElements()) {
				String ksAlias = ksAliases.nextElement();
				X509Certificate certCandidate = (X509Certificate)getKeyStore().getCertificate(ksAlias);
				log.trace("Alias: {}; Subject: {}; Issuer: {}", ksAlias, certCandidate.getSubjectX500Principal(),
						certCandidate.getIssuerX500Principal());
			}
		}

		log.debug("Fallback lookup of intermediate certificates.");

		X509Certificate cert = publicCert;
		// Follows issuer links from the signer upward, adding each issuer found, until a
		// self-signed certificate is reached or no issuer is in the store. A self-signed root
		// found this way is added before the loop ends.
		while (cert != null) {
			cert = getIssuerCert(cert);
			if (cert != null) {
				key.getIntermediateCerts().add(cert);
			}
		}

		log.trace("Found intermediate certificates: {}", key.getIntermediateCerts());
	}

	private X509Certificate getIssuerCert(X509Certificate cert) throws KeyStoreException {
		X500Principal issuerDN = cert.getIssuerX500Principal();
		// A self-signed certificate ends the walk by returning null.
		if (issuerDN.equals(cert.getSubjectX500Principal())) {
			return null;
		}

		// First tries the issuer's distinguished name string as a direct alias, and only then
		// scans every alias comparing subject principals.
		X509Certificate issuer = (X509Certificate)getKeyStore().getCertificate(issuerDN.getName());
		if (issuer != null) {
			return issuer;
		}

		Enumeration<String> aliases = getKeyStore().aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			X509Certificate certCandidate = (X509Certificate)getKeyStore().getCertificate(alias);
			if (certCandidate.getSubjectX500Principal().equals(issuerDN)) {
				return certCandidate;
			}
		}

		return null;
	}

	@Override
	public EKeySource getKeySource() {
		return EKeySource.KEYSTORE;
	}

	@Override
	protected SmimeSignKey getValidityKey(EKeyValidity validity) {
		return new SmimeSignKey(validity, getKeySource());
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
	public ECryptographyType getCryptography() {
		return ECryptographyType.SMIME;
	}

	@Override
	public String toString() {
		// The password is masked so it never appears in logs or debug output.
		return "SmimePrivateKeyStoreLoader [keyStore=" + keyStore + ", password=*****" + "]";
	}
}
