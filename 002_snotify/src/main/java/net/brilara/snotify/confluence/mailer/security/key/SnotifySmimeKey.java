package net.brilara.snotify.confluence.mailer.security.key;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import net.brilara.snotify.confluence.mailer.util.CertUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An S/MIME key.
 */
public class SnotifySmimeKey extends ASnotifyKey<X509Certificate> {

	private static final Logger log = LoggerFactory.getLogger(SnotifySmimeKey.class);

	private final X509Certificate certificate;

	/**
	 * Wraps a certificate.
	 *
	 * @param certificate
	 *            The certificate to wrap.
	 */
	public SnotifySmimeKey(X509Certificate certificate) {
		this(certificate, null);
	}

	/**
	 * Wraps a certificate. Validates the certificate.
	 *
	 * @param certificate
	 *            The certificate to wrap.
	 * @param email
	 *            The email to check the certificate with.
	 */
	public SnotifySmimeKey(X509Certificate certificate, String email) {
		// An email mismatch gives INVALID without any date check. Otherwise the certificate is
		// checked against the current time: expired or not yet valid gives INVALID. Any other
		// CertificateException gives ERROR. A null certificate without an email throws
		// NullPointerException.
		super();

		this.certificate = certificate;

		try {
			if (email != null && !CertUtil.isCertForEmail(certificate, email)) {
				setKeyValidity(EKeyValidity.INVALID);
			} else {
				certificate.checkValidity();
			}
		} catch (CertificateExpiredException e) {
			log.debug("Certificate with serial number {} is invalid because it expired at: {}",
					certificate.getSerialNumber(), certificate.getNotAfter());
			setKeyValidity(EKeyValidity.INVALID);
		} catch (CertificateNotYetValidException e) {
			log.debug("Certificate with serial number {} could : {}", certificate.getSerialNumber(),
					certificate.getNotBefore());
			setKeyValidity(EKeyValidity.INVALID);
		} catch (CertificateException e) {
			log.error("Could not check that email " + email + " matches certificate with serial number "
					+ certificate.getSerialNumber() + ".", e);
			setKeyValidity(EKeyValidity.ERROR);
		}
	}

	/**
	 * Carries only a validity, so getEncoded and getEncryptionKey return null.
	 */
	public SnotifySmimeKey(EKeyValidity validity) {
		super();

		this.certificate = null;
		setKeyValidity(validity);
	}

	@Override
	public byte[] getEncoded() throws IOException {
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
	public X509Certificate getEncryptionKey() {
		return certificate;
	}
}
