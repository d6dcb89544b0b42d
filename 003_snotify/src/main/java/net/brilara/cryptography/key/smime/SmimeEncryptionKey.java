/*
 * Wraps an X.509 certificate for S/MIME encryption. With a certificate, the constructor sets the
 * validity from an optional email match and then from the certificate's dates, logging each
 * failure. Validity-only constructors carry no certificate, so getKey and getEncoded return null
 * for them.
 */
package net.brilara.cryptography.key.smime;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.util.SmimeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An S/MIME certificate used to encrypt messages.
 */
public class SmimeEncryptionKey extends ACryptographyKey<X509Certificate> implements IPublicCryptographyKey<X509Certificate> {

	private static final Logger log = LoggerFactory.getLogger(SmimeEncryptionKey.class);

	/**
	 * Final, and null only for the validity-only constructors.
	 */
	private final X509Certificate certificate;

	/**
	 * Carries only a validity, so getEncoded and getKey return null.
	 */
	public SmimeEncryptionKey(EKeyValidity validity) {
		this(validity, EKeySource.UNKNOWN);
	}

	/**
	 * Carries only a validity and a source, so getEncoded and getKey return null.
	 */
	public SmimeEncryptionKey(EKeyValidity validity, EKeySource keySource) {
		super(validity, keySource);
		this.certificate = null;
	}

	/**
	 * Wraps a certificate.
	 *
	 * @param certificate
	 *            The certificate to wrap.
	 */
	public SmimeEncryptionKey(X509Certificate certificate) {
		this(certificate, null);
	}

	/**
	 * Wraps a certificate.
	 *
	 * @param certificate
	 *            The certificate to wrap.
	 * @param email
	 *            The email to check the certificate with.
	 */
	public SmimeEncryptionKey(X509Certificate certificate, String email) {
		// An email mismatch gives INVALID without any date check. Otherwise the certificate is
		// checked against the current time: expired or not yet valid gives INVALID. Any other
		// CertificateException gives ERROR. A null certificate without an email throws
		// NullPointerException.
		super();

		// Stored before any check, so getKey returns the certificate even when the key ends up
		// INVALID or ERROR.
		this.certificate = certificate;

		try {
			// A CertificateException thrown by the email check lands in the last catch and gives
			// ERROR, unlike a plain mismatch.
			if (email != null && !SmimeUtil.isCertForEmail(certificate, email)) {
				setKeyValidity(EKeyValidity.INVALID);
			} else {
				// Compares the certificate's notBefore and notAfter with the current time. Passing
				// leaves the validity the base constructor set.
				certificate.checkValidity();
			}
		} catch (CertificateExpiredException e) {
			// The two subclass catches must come before CertificateException, because Java rejects
			// a subclass catch placed after its superclass.
			log.debug("Certificate with serial number {} is invalid because it expired at: {}",
					certificate.getSerialNumber(), certificate.getNotAfter());
			setKeyValidity(EKeyValidity.INVALID);
		} catch (CertificateNotYetValidException e) {
			log.debug("Certificate with serial number {} could : {}", certificate.getSerialNumber(),
					certificate.getNotBefore());
			setKeyValidity(EKeyValidity.INVALID);
		} catch (CertificateException e) {
			// Reached for any other CertificateException, whether from the email check or from the
			// date check.
			log.error("Could not check that email " + email + " matches certificate with serial number "
					+ certificate.getSerialNumber() + ".", e);
			setKeyValidity(EKeyValidity.ERROR);
		}
	}

	/**
	 * @return The encoded certificate, or <code>null</code> if there is none.
	 */
	public byte[] getEncoded() throws IOException {
		// The validity-only constructors leave the certificate null, so this returns null rather
		// than throwing.
		if (this.certificate == null) {
			return null;
		}
		try {
			return this.certificate.getEncoded();
		} catch (CertificateEncodingException e) {
			// Wrapped so that callers of the interface only handle IOException.
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public X509Certificate getKey() {
		return certificate;
	}

	@Override
	public ECryptographyType getCryptography() {
		return ECryptographyType.SMIME;
	}

	@Override
	public String toString() {
		return "S/MIME Encryption Key. Key Validity: " + getKeyValidity() + "; Key Source: " + getKeySource()
				+ "; Serial Number: " + SmimeUtil.getSerialNumber(certificate);
	}
}
