/*
 * Inspects S/MIME messages and X.509 certificates: it decides whether a MIME message holds
 * enveloped data, parses certificates, and selects a certificate from a KeyStore for an email
 * address and key purpose. Selection walks the KeyStore aliases and keeps only X.509 certificates.
 * It matches the email against the subject E attribute and rfc822Name alternative names, then
 * filters by purpose and current validity and keeps the latest expiry. Other helpers map CMS
 * algorithm OIDs to names and say which are accepted, format serial numbers as upper-case hex,
 * build a KeyStore from a BouncyCastle certificate store, and fetch the private key stored with a
 * certificate.
 */
package net.brilara.cryptography.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;

import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import net.brilara.thirdparty.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.RDN;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.style.BCStyle;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSAlgorithm;
import net.brilara.thirdparty.org.bouncycastle.util.Store;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for certificate operations.
 */
public class SmimeUtil {
    /** Key used by CertificateFactory. */
    public static final String X509_FACTORY_KEY = "X.509";

    /** Class logger. */
    private static final Logger log = LoggerFactory.getLogger(SmimeUtil.class);

    /**
     * Determines if the given {@link Message} is Encrypted.
     *
     * @param message
     *            The Message to check
     * @return <code>true</code> if the message is encrypted, <code>false</code>
     *         if it is not
     */
    public static final boolean isMessageEncrypted(final Message message) {
        // Other Message subclasses are reported as not encrypted without reading their content
        // type.
        if (!(message instanceof MimeMessage)) {
            log.debug("Message is not a MIME message, so can't be S/MIME encrypted. Encountered message class: {}", message.getClass());
            return false;
        }
        // The cast selects the private MimePart overload instead of recursing into this method.
        return isMessageEncrypted((MimePart) message);
    }

    /**
     * Determines if the given {@link MimePart} is Encrypted.
     *
     * @param mimePart
     *            The MimePart to check
     * @return <code>true</code> if the MimePart is encrypted, <code>false</code>
     *         if it is not
     */
    private static final boolean isMessageEncrypted(final MimePart mimePart) {
        try {
            // ContentType splits the header into base type and parameters. match compares only the
            // base type, ignoring case and parameters, so "application/pkcs7-mime;
            // smime-type=enveloped-data; name=smime.p7m" passes the check below.
            final ContentType type = new ContentType(mimePart.getContentType());
            // Both the standard and the older x- media type are accepted.
            if (!type.match("application/pkcs7-mime") && !type.match("application/x-pkcs7-mime")) {
                // A clear-signed message such as "multipart/signed" stops here, before any
                // parameter is read.
                return false;
            }
            // Signed pkcs7-mime content, or a missing smime-type parameter, does not count as
            // encrypted.
            return "enveloped-data".equalsIgnoreCase(type.getParameter("smime-type"));
        } catch (final MessagingException e) {
            log.error(e.getMessage(), e);
            // A content type that cannot be parsed is reported as not encrypted.
            return false;
        }
    }

    /**
     * Creates a Certificate from the given byte[].<br>
     * Only X.509 Certificates are supported.
     *
     * @param encodedCert
     *            Encoded certificate
     * @return X509Certificate
     * @throws CertificateException
     */
    public static final X509Certificate createCertificate(final byte[] encodedCert) throws CertificateException {
        final ByteArrayInputStream is = new ByteArrayInputStream(encodedCert);
        // The X.509 factory throws CertificateException when the bytes do not hold a parseable
        // certificate.
        final CertificateFactory fact = CertificateFactory.getInstance(SmimeUtil.X509_FACTORY_KEY);
        // An X.509 factory yields X509Certificate. Only the first certificate in the bytes is
        // read.
        return (X509Certificate) fact.generateCertificate(is);
    }

    /**
     * Gets the valid Certificate for the given email and key purpose. If multiple
     * certificates are suitable, the one with the "largest" "valid until" date is
     * returned.<br>
     * <br>
     * If no suitable Certificate is found,<code>null</code> is returned.
     *
     * @param keyStore
     *            The KeyStore to search
     * @param email
     *            The email to use
     * @param usage
     *            The key purpose required
     * @return X509Certificate, or <code>null</code> if no valid, suitable
     *         Certificate was found
     */
    public static final X509Certificate getValidCertForEmail(final KeyStore keyStore , final String email ,
            final EKeyPurpose usage) {
        // Missing arguments give null instead of an exception.
        if ((keyStore == null) || (email == null) || (usage == null)) {
            return null;
        }
        Enumeration<String> aliases;
        try {
            // An uninitialized KeyStore throws here, which is logged and turned into null.
            aliases = keyStore.aliases();
        } catch (final KeyStoreException e) {
            log.error("Error getting aliases from KeyStore: " + keyStore, e);
            return null;
        }
        // Holds the best candidate so far. Only certificates that match the email, suit the
        // purpose and are currently valid are assigned.
        X509Certificate bestCert = null;
        while (aliases.hasMoreElements()) {
            final String alias = aliases.nextElement();
            X509Certificate cert = null;
            try {
                // getCertForAlias returns null for entries that are not X.509.
                cert = SmimeUtil.getCertForAlias(keyStore, alias);
                if (!isCertForEmail(cert, email)) {
                    // A non-matching or non-X.509 certificate is nulled so the checks below skip
                    // it. A null certificate has no emails, so it never matches.
                    cert = null;
                }
            } catch (final KeyStoreException e) {
                log.error("Error getting certificate for alias: " + alias, e);
                // Failures on one alias skip that alias. The search goes on.
                continue;
            } catch (final CertificateEncodingException e) {
                // The certificate is already loaded when this is thrown by the email lookup, so
                // the log shows it.
                log.error("Error extracting the information from certificate: " + cert, e);
                continue;
            } catch (final CertificateParsingException e) {
                log.error("Subject Alternative Names Extension could not be parsed from certificate: " + cert, e);
                continue;
            }
            // For UNKNOWN the purpose check is skipped entirely, so any matching, valid
            // certificate qualifies. isCertForPurpose itself would refuse UNKNOWN on a certificate
            // with critical key usage.
            if (cert != null) {
                // A suitable cert was found
                if ((usage != EKeyPurpose.UNKNOWN) && !isCertForPurpose(cert, usage)) {
                    log.debug("Certificate with serial number {} is not suitable for purpose: {}", cert.getSerialNumber(), usage);
                    continue;
                }
                try {
                    // Validity is checked against the current time. Expired and not-yet-valid
                    // certificates are only logged and dropped.
                    cert.checkValidity();
                    // Suitable and currently valid
                    log.debug("Found valid certificate for email \"{}\": {}", email, cert.getSerialNumber());
                    // Example: aliases give B, then A, where A expires later. B is taken first,
                    // and A then replaces it.
                    if (bestCert == null) {
                        bestCert = cert;
                    } else {
                        // The one with the later expiry date wins
                        if (cert.getNotAfter().after(bestCert.getNotAfter())) {
                            // Strict comparison: when expiry dates are equal, the certificate
                            // enumerated first is kept. Alias order depends on the KeyStore.
                            bestCert = cert;
                        }
                    }
                } catch (final CertificateExpiredException e) {
                    log.debug("Found invalid certificate for email \"{}\": {}", email, cert.getSerialNumber());
                } catch (final CertificateNotYetValidException e) {
                    log.debug("Found invalid certificate for email \"{}\": {}", email, cert.getSerialNumber());
                }
            }
        }
        // bestCert is still null when no alias qualified, including an empty KeyStore.
        log.debug("Found certificate for email \"{}\": {}", email, bestCert);
        return bestCert;
    }

    /**
     * Gets the suitable Certificate for the given email, or <code>null</code> if no
     * suitable certificate is found.
     *
     * @param keyStore
     *            The KeyStore to search
     * @param email
     *            The email to use
     * @return X509Certificate, or <code>null</code> if no suitable Certificate was
     *         found
     * @throws KeyStoreException
     * @throws CertificateException
     */
    public static final X509Certificate getCertForEmail(final KeyStore keyStore , final String email)
            throws KeyStoreException, CertificateException {
        // Unlike getValidCertForEmail, this does no purpose or validity check and returns the
        // first match in alias order. KeyStore errors propagate to the caller.
        X509Certificate cert = null;
        final Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            final String alias = aliases.nextElement();
            // The variable is reassigned on every alias. A null from a non-X.509 entry simply
            // fails the email match.
            cert = SmimeUtil.getCertForAlias(keyStore, alias);
            if (isCertForEmail(cert, email)) {
                return cert;
            }
        }
        // Also reached for an empty KeyStore.
        return null;
    }

    /**
     * Gets the Certificate for the given KeyStore alias.<br>
     * If no certificate, or one of an unsupported class is found for the alias,
     * <code>null</code> is returned.
     *
     * @param keyStore
     *            The KeyStore to search
     * @param alias
     *            The alias to use
     * @return X509Certificate, or <code>null</code> if no Certificate was found or
     *         if the Certificate is not a X509Certificate
     * @throws KeyStoreException
     */
    private static final X509Certificate getCertForAlias(final KeyStore keyStore , final String alias)
            throws KeyStoreException {
        // An unknown alias yields null. That also fails the instanceof check, so it is logged as
        // skipped.
        final Certificate certificate = keyStore.getCertificate(alias);
        // Only X509 certificates are supported
        if (!(certificate instanceof X509Certificate)) {
            log.warn("Certificate found for alias \"{}\" is not a X509Certificate. It will be skipped. Found certificate: {}", alias, certificate);
            return null;
        }
        return (X509Certificate) certificate;
    }

    /**
     * Gets the Array of String containing all Emails found in the given
     * Certificate.
     *
     * @param certificate
     *            The Certificate to find the emails for
     * @return String[] containing the found emails, or an empty Array if no emails
     *         could be found
     * @throws CertificateParsingException
     * @throws CertificateEncodingException
     */
    public static final String[] getEmails(final X509Certificate certificate)
            throws CertificateEncodingException, CertificateParsingException {
        if (certificate == null) {
            // An empty array rather than null lets callers such as isCertForEmail loop over the
            // result without a check.
            return new String[0];
        }
        // Combines the subject distinguished name and subject alternative names.
        return getEmails(SmimeUtil.getSubject(certificate), certificate.getSubjectAlternativeNames());
    }

    /**
     * Gets the Array of String containing all Emails found for the issuer of the
     * given Certificate.
     *
     * @param certificate
     *            The Certificate to find the emails for
     * @return String[] containing the found emails, or an empty Array if no emails
     *         could be found
     * @throws CertificateParsingException
     * @throws CertificateEncodingException
     */
    public static final String[] getIssuerEmails(final X509Certificate certificate)
            throws CertificateEncodingException, CertificateParsingException {
        if (certificate == null) {
            return new String[0];
        }
        // The issuer name and issuer alternative names go through the same extraction rules as the
        // subject.
        return getEmails(SmimeUtil.getIssuer(certificate), certificate.getIssuerAlternativeNames());
    }

    /**
     * Gets the Array of String containing all Emails found in the given
     * X500Name/Collection.
     *
     * @param x500Name
     *            The X500Name to find the emails for
     * @param alternativeNames
     *            The alternative names to find the email for
     * @return String[] containing the found emails
     */
    private static final String[] getEmails(final X500Name x500Name , final Collection<List<?>> alternativeNames) {
        // Insertion order is kept: the subject E attribute comes first, then rfc822Names in listed
        // order. Exact duplicates collapse, but addresses differing only in case do not. For
        // example, E=a@x plus SAN a@x gives one entry.
        final Set<String> emails = new LinkedHashSet<>();

        if (x500Name != null) {
            // Only the first E attribute of the name is used.
            final String email = getRDNValue(x500Name, BCStyle.E);
            // getRDNValue gives null when the name has no E attribute.
            if (email != null) {
                emails.add(email);
            }
        }
        // getSubjectAlternativeNames and getIssuerAlternativeNames return null when the extension
        // is absent, hence the check.
        if (alternativeNames != null) {
            for (final List<?> item : alternativeNames) {
                // Each entry is a two-element list of the Integer name type and its value, as
                // returned by X509Certificate.
                final int type = ((Integer) item.get(0)).intValue();
                // For an rfc822Name entry the value is the address as a String. Other name types,
                // such as dNSName (2), are skipped by the check below.
                final Object value = item.get(1);
                // General name type 1 is rfc822Name (email address)
                if ((type == 1) && (value != null)) {
                    emails.add(value.toString());
                }
            }
        }
        return emails.toArray(new String[emails.size()]);
    }

    /**
     * Check whether the given {@link X509Certificate} can be used (according to key
     * usage) for the given {@link EKeyPurpose}.
     *
     * @param cert
     *            {@link X509Certificate} to be checked
     * @param keyPurpose
     *            {@link EKeyPurpose} to use for the check
     * @return <code>true</code> if certificate can be used for the given key
     *         purpose, otherwise <code>false</code>
     */
    public static final boolean isCertForPurpose(final X509Certificate cert , final EKeyPurpose keyPurpose) {
        if ((cert == null) || (keyPurpose == null)) {
            return false;
        }
        // Only the checks below can refuse a certificate: a critical extended key usage and a
        // critical key usage. Non-critical extensions never restrict it.
        log.debug("Checking purpose {} for certificate {}.", keyPurpose, cert.getSerialNumber());
        // Null when the certificate has no extensions. Both checks below treat that as
        // unrestricted.
        final Set<String> criticalOids = cert.getCriticalExtensionOIDs();
        // Check extended key usage (2.5.29.37) if critical, requiring email protection (1.3.6.1.5.5.7.3.4)
        if ((criticalOids != null) && criticalOids.contains("2.5.29.37")) {
            // getExtendedKeyUsage gives the purpose OIDs as dotted strings, so the contains check
            // compares text.
            try {
                // Only a critical extended key usage is enforced, and it is enforced for every
                // purpose, signing included. A non-critical one is ignored.
                if (!cert.getExtendedKeyUsage().contains("1.3.6.1.5.5.7.3.4")) {
                    log.debug("Extended Key Usage for certificate is critical, but does not contain 'Email'.");
                    return false;
                }
            } catch (final CertificateParsingException e) {
                log.error("Could not parse 'Extended Key Usage' extension of certificate " + cert.getSerialNumber() + ". Error message: " + e.getMessage(), e);
                // A certificate whose extended key usage cannot be parsed is treated as unusable.
                return false;
            }
        }

        // Key usage extension is 2.5.29.15
        if ((criticalOids == null) || !criticalOids.contains("2.5.29.15")) {
            // If the keyUsage extension is not critical, there is no restriction
            log.debug("Key usage is not critical.");
            // With no critical key usage extension this returns true for every purpose, UNKNOWN
            // included. UNKNOWN is refused only when key usage is critical.
            return true;
        }

        // Key usage is critical here, so the extension exists. Array index follows the key usage
        // bit order: 0 digitalSignature, 2 keyEncipherment.
        final boolean[] keyUsage = cert.getKeyUsage();
        boolean result;

        // Example: a critical key usage with only digitalSignature set gives true for SIGNING and
        // false for ENCRYPTION and DECRYPTION.
        switch (keyPurpose) {
        case UNKNOWN:
            result = false;
            break;
        case SIGNING:
            // keyUsage = digitalSignature(0)
            result = keyUsage[0];
            break;
        // Encryption and decryption both test keyEncipherment, so a certificate suits both or
        // neither. Other bits such as keyAgreement(4) or dataEncipherment(3) are not accepted
        // instead, so a key usage holding only those fails here.
        case ENCRYPTION:
        case DECRYPTION:
            // keyUsage = keyEncipherment(2)
            result = keyUsage[2];
            break;
        default:
            // A new purpose without a case throws here, but only for certificates whose key usage
            // is critical.
            throw new IllegalStateException("Handling of key purpose " + keyPurpose + " not yet implemented.");
        }
        log.debug("Certificate is usable: {}", result);
        return result;
    }

    /**
     * Check whether the given {@link X509Certificate} can be used for the given
     * email address.
     *
     * @param cert
     *            {@link X509Certificate} to be checked
     * @param email
     *            The email address to use for the check
     * @return <code>true</code> if certificate can be used for the given email
     *         address, otherwise <code>false</code>
     */
    public static final boolean isCertForEmail(final X509Certificate cert , final String email)
            throws CertificateEncodingException, CertificateParsingException {
        // A null certificate has no emails, so it also yields false.
        if (email == null) {
            return false;
        }
        // getEmails re-encodes the certificate, so its encoding and parsing exceptions reach the
        // caller.
        for (final String emailOfCert : getEmails(cert)) {
            // The whole address must match, ignoring case only.
            if (email.equalsIgnoreCase(emailOfCert)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the {@link X500Name} name of the <b>issuer</b> of the Certificate.
     *
     * @param certificate
     *            Certificate to get the information from
     * @return X500Name
     * @throws CertificateEncodingException
     */
    public static final X500Name getIssuer(final X509Certificate certificate) throws CertificateEncodingException {
        // The certificate is re-encoded for the holder, hence the encoding exception.
        final X509CertificateHolder holder = new JcaX509CertificateHolder(certificate);
        // The holder gives a BouncyCastle X500Name, which getRDNValue can search by attribute OID.
        return holder.getIssuer();
    }

    /**
     * Gets the {@link X500Name} name of the <b>subject</b> of the Certificate.
     *
     * @param certificate
     *            Certificate to get the information from
     * @return X500Name
     * @throws CertificateEncodingException
     */
    public static final X500Name getSubject(final X509Certificate certificate) throws CertificateEncodingException {
        final X509CertificateHolder holder = new JcaX509CertificateHolder(certificate);
        // Same conversion as getIssuer, but the subject name is returned.
        return holder.getSubject();
    }

    /**
     * Gets the Value of the first found {@link RDN} with the given
     * {@link ASN1ObjectIdentifier} (CN, OU, O, ...) in the given
     * {@link X500Name}.
     *
     * @param x500Name
     *            The {@link X500Name} to get the value from
     * @param identifier
     *            The {@link ASN1ObjectIdentifier} to get the value for
     * @return String
     */
    public static final String getRDNValue(final X500Name x500Name , final ASN1ObjectIdentifier identifier) {
        // Empty when no attribute matches, giving null.
        final RDN[] rdns = x500Name.getRDNs(identifier);
        if (rdns.length == 0) {
            // Callers such as getEmails treat this null as "no such attribute".
            return null;
        }
        // For a multi-valued RDN, only its first attribute is returned.
        return rdns[0].getFirst().getValue().toString();
    }

    /** Names of the CMS algorithms, for logging. */
    private static final Map<ASN1ObjectIdentifier, String> CMS_NAMES = Map.of(
            CMSAlgorithm.AES128_CBC, "AES128_CBC", CMSAlgorithm.AES192_CBC, "AES192_CBC",
            CMSAlgorithm.AES256_CBC, "AES256_CBC", CMSAlgorithm.AES128_GCM, "AES128_GCM",
            CMSAlgorithm.AES192_GCM, "AES192_GCM", CMSAlgorithm.AES256_GCM, "AES256_GCM",
            CMSAlgorithm.DES_EDE3_CBC, "DES_EDE3_CBC", CMSAlgorithm.RC2_CBC, "RC2_CBC",
            PKCSObjectIdentifiers.rsaEncryption, "RSA", PKCSObjectIdentifiers.id_RSAES_OAEP, "RSAES_OAEP");

    /**
     * Gets the serial number of the certificate in upper hex format.
     */
    public static final String getSerialNumber(final X509Certificate cert) {
        // A null certificate gives null instead of an exception.
        return cert == null ? null : getSerialNumber(cert.getSerialNumber());
    }

    /**
     * Gets the serial number in upper hex format.
     */
    public static final String getSerialNumber(final BigInteger serialNumber) {
        // Hex digits are upper case and not zero-padded: 255 gives "FF" and 10 gives "A". A
        // negative value keeps its sign: -255 gives "-FF".
        return serialNumber == null ? null : serialNumber.toString(16).toUpperCase();
    }

    /**
     * Gets the name of a CMS algorithm, or the OID if it is not known.
     */
    public static final String getCmsName(final ASN1ObjectIdentifier oid) {
        if (oid == null) {
            return null;
        }
        // An OID not in CMS_NAMES comes back as its dotted identifier text.
        return CMS_NAMES.getOrDefault(oid, oid.getId());
    }

    /**
     * AES in CBC or GCM mode is supported for content encryption.
     */
    public static final boolean isSupportedSymmetricKeyAlgorithm(final ASN1ObjectIdentifier oid) {
        // Only the six AES modes pass. DES_EDE3_CBC and RC2_CBC have names in CMS_NAMES for
        // logging but give false here, and a null OID gives false because equals(null) is false.
        return CMSAlgorithm.AES128_CBC.equals(oid) || CMSAlgorithm.AES192_CBC.equals(oid) || CMSAlgorithm.AES256_CBC.equals(oid)
                || CMSAlgorithm.AES128_GCM.equals(oid) || CMSAlgorithm.AES192_GCM.equals(oid) || CMSAlgorithm.AES256_GCM.equals(oid);
    }

    /**
     * RSA is supported for key encryption.
     */
    public static final boolean isSupportedAsymmetricKeyAlgorithm(final ASN1ObjectIdentifier oid) {
        // Both plain rsaEncryption and RSAES-OAEP are accepted for key transport. A null OID gives
        // false.
        return PKCSObjectIdentifiers.rsaEncryption.equals(oid) || PKCSObjectIdentifiers.id_RSAES_OAEP.equals(oid);
    }

    /**
     * Creates a key store holding one certificate entry per certificate of the given store.
     *
     * @param type
     *            Key store type, e.g. "PKCS12" or "BKS"
     * @param password
     *            Password of the key store, may be <code>null</code>
     */
    public static final KeyStore convertToKeyStore(final Store<X509CertificateHolder> certificates , final String type ,
            final char[] password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // The type name is resolved by the provider from SecurityUtil.getProvider(). A type it
        // does not offer throws KeyStoreException.
        final KeyStore keyStore = KeyStore.getInstance(type, SecurityUtil.getProvider());
        // Loading from a null stream creates an empty store. A KeyStore must be loaded before
        // setCertificateEntry, or that call throws.
        keyStore.load(null, password);
        final JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(SecurityUtil.getProvider());
        int index = 0;
        // A null selector matches every certificate in the store.
        for (final X509CertificateHolder holder : certificates.getMatches(null)) {
            // The post-increment makes the aliases cert0, cert1 and so on, in match order. Each
            // holder gets its own alias, even a duplicate certificate.
            keyStore.setCertificateEntry("cert" + index++, converter.getCertificate(holder));
        }
        return keyStore;
    }

    /**
     * Gets the private key stored at the alias of the given certificate.
     *
     * @param password
     *            Password of the key, may be <code>null</code>
     * @return The private key, or <code>null</code> if the certificate has no key entry
     */
    public static final PrivateKey getPrivateKeyForCert(final KeyStore keyStore , final X509Certificate cert ,
            final char[] password) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        // getCertificateAlias gives the first alias whose certificate equals cert, or null when
        // the store holds none.
        final String alias = keyStore.getCertificateAlias(cert);
        // Certificate-only entries, such as those made by convertToKeyStore, have no key, so they
        // give null.
        if ((alias == null) || !keyStore.isKeyEntry(alias)) {
            return null;
        }
        // A password that does not unlock the key makes getKey throw UnrecoverableKeyException,
        // which is passed to the caller.
        return (PrivateKey) keyStore.getKey(alias, password);
    }
}
