package net.brilara.snotify.jira.mailer.util;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.RDN;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.style.BCStyle;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Certificate utility methods
 *
 */
public class CertUtil {

	/**
	 * Name passed to CertificateFactory.getInstance for standard X.509 certificate parsing.
	 */
	public static final String X509_FACTORY_KEY = "X.509";
	private static final Logger log = LoggerFactory.getLogger(CertUtil.class);

	/**
	 * Method for create X509Certificate from byte array
	 * 
	 * @param content
	 *            - byte array representing certificate
	 * @return X509Certificate from byte array
	 * @throws CertificateException
	 *             if there is problem in converting byte array to certificate
	 */
	public static X509Certificate createCertificate(byte[] content) throws CertificateException {
		// generateCertificate accepts DER or PEM input and returns only the first certificate in
		// the bytes.
		ByteArrayInputStream is = new ByteArrayInputStream(content);
		CertificateFactory fact = CertificateFactory.getInstance(X509_FACTORY_KEY);
		return (X509Certificate) fact.generateCertificate(is);
	}

	/**
	 * Get a valid X509 certificate for an email address from the
	 * keyStore.
	 * 
	 * @param keyStore
	 *            The KeyStore to look in.
	 * @param email
	 *            The email address to look for.
	 * @return A valid X509 certificate for the email address. If there are more
	 *         than one, the one expiring last will be returned.
	 */
	public static final X509Certificate getValidCertForEmail(KeyStore keyStore, String email) {
		// A null store or email gives null, the same result as finding no match.
		if ((keyStore == null) || (email == null)) {
			return null;
		}

		Enumeration<String> aliases;
		X509Certificate chosenCertificate = null;

		try {

			aliases = keyStore.aliases();

		} catch (KeyStoreException e) {
			log.error("Error getting aliases from KeyStore: " + keyStore, e);
			return null;
		}

		// A failure on one alias is logged and that alias skipped, so one bad entry does not end
		// the search.
		while (aliases.hasMoreElements()) {

			String alias = aliases.nextElement();

			X509Certificate certificate = null;
			boolean certForEmail = false;

			try {

				// Null for entries that are not X.509; isCertForEmail then returns false, so such
				// entries are passed over.
				certificate = getCertForAlias(keyStore, alias);

			} catch (KeyStoreException e) {
				log.error("Error getting certificate for alias: " + alias, e);
				continue;
			}

			try {

				certForEmail = isCertForEmail(certificate, email);

			} catch (CertificateEncodingException e) {
				log.error("Error extracting the information from certificate: " + certificate, e);
				continue;
			} catch (CertificateParsingException e) {
				log.error("Subject Alternative Names Extension could not be parsed from certificate: " + certificate, e);
				continue;
			}

			if (!certForEmail) {
				continue;
			}

			try {

				// Checked against the current time; expired or not yet valid matches are logged
				// and ignored.
				certificate.checkValidity();
				log.debug("Found valid certificate for email \"{}\": {}", email, certificate);

				if (chosenCertificate != null) {
					// Keeps the certificate with the latest notAfter. On equal dates the earlier
					// alias stays, since after() is strict.
					if (certificate.getNotAfter().after(chosenCertificate.getNotAfter())) {
						chosenCertificate = certificate;
					}
				} else {
					chosenCertificate = certificate;
				}

			} catch (CertificateExpiredException | CertificateNotYetValidException e) {
				log.debug("Found invalid certificate for email \"{}\": {}", email, certificate);
			}
		}

		log.debug("Found certificate for email \"{}\": {}", email, chosenCertificate);

		return chosenCertificate;
	}

	/**
	 * Iterate over a KeyStore's aliases and return the first certificate which
	 * is meant for an email address.
	 * 
	 * @param keyStore
	 *            The KeyStore to look in.
	 * @param email
	 *            The email address to look for.
	 * @return The first certificate which is meant for an email address.
	 * @throws KeyStoreException
	 */
	public static final X509Certificate getCertForEmail(KeyStore keyStore, String email)
			throws KeyStoreException, CertificateException {

		// Unlike getValidCertForEmail, this does no validity check and lets errors propagate.
		// Which match is returned depends on alias order.
		Enumeration<String> aliases = keyStore.aliases();

		while (aliases.hasMoreElements()) {

			String alias = aliases.nextElement();

			X509Certificate certificate = getCertForAlias(keyStore, alias);

			if (isCertForEmail(certificate, email)) {

				return certificate;
			}
		}

		return null;

	}

	/**
	 * Extract a X509Certificate for an alias from a KeyStore.
	 * 
	 * @param keyStore
	 *            The KeyStore to look in.
	 * @param alias
	 *            The alias to look for.
	 * @return Extracted X509 Certificate. <code>null</code> if the found
	 *         certificate is not a X509 certificate.
	 * @throws KeyStoreException
	 */
	private static final X509Certificate getCertForAlias(KeyStore keyStore, String alias)
			throws KeyStoreException {

		Certificate cert = keyStore.getCertificate(alias);

		if (!(cert instanceof X509Certificate)) {
			log.warn("Certificate found for alias \"{}\" is not a X509Certificate. It will be skipped. Found certificate: {}", alias, cert);
			return null;
		}

		return (X509Certificate) cert;
	}

	/**
	 * Checks whether a certificate is meant for an email address.
	 * 
	 * @param certificate
	 *            The certificate to check. If null, method returns false.
	 * @param email
	 *            The email address to check for. If null, method returns false.
	 * @return true if the certificate is meant for the email address.
	 * @throws CertificateParsingException
	 *             If the Subject Alternative Names Extension could not be
	 *             parsed.
	 * @throws CertificateEncodingException
	 *             if there is an error parsing the certificate.
	 */
	public static final boolean isCertForEmail(X509Certificate certificate, String email)
			throws CertificateEncodingException, CertificateParsingException {
		
		if ((certificate == null) || (email == null)) {
			return false;
		}
		
		// Wrapping in a BouncyCastle holder gives the subject as an X500Name; an unreadable
		// encoding throws CertificateEncodingException.
		X500Name subject = getSubject(certificate);

		// Compare subject email address
		String foundEmail = getRDNValue(subject, BCStyle.E);
		// Case-insensitive match on the whole address. A subject without an E attribute gives
		// null, which never matches.
		if (email.equalsIgnoreCase(foundEmail)) {
			return true;
		}
		
		// Compare any subject alternative name emails.
		Collection<List<?>> names = certificate.getSubjectAlternativeNames();

		// Null when the certificate has no Subject Alternative Names extension.
		if (names == null) {
			return false;
		}

		for (List<?> item : names) {
			
			// Each entry is a two-element list: the general name type as an Integer, then its
			// value.
			int type = (Integer) item.get(0);
			Object value = item.get(1);
			
			// Type 1 is an rfc822Name (email address)
			if ((type == 1) && email.equalsIgnoreCase(value.toString())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the issuer in BouncyCastle's X500Name form, read from the certificate's encoding.
	 */
	public static final X500Name getIssuer(X509Certificate certificate)
			throws CertificateEncodingException {

		X509CertificateHolder holder = new JcaX509CertificateHolder(certificate);
		return holder.getIssuer();

	}

	public static final X500Name getSubject(X509Certificate certificate)
			throws CertificateEncodingException {

		X509CertificateHolder holder = new JcaX509CertificateHolder(certificate);
		return holder.getSubject();

	}

	/**
	 * Retrieve the first value of a RDN or <code>null</code> if it does not
	 * exist.
	 * 
	 * @param name
	 *            The name to search.
	 * @param identifier
	 *            The RDN identifier to retrieve.
	 * @return The first value if it exists.
	 */
	public static final String getRDNValue(X500Name name, ASN1ObjectIdentifier identifier) {

		RDN[] rdns = name.getRDNs(identifier);

		if (rdns.length == 0) {
			return null;
		}

		// Only the first value of the first matching RDN is used; further values are ignored.
		return rdns[0].getFirst().getValue().toString();

	}

}
