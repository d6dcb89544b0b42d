package net.brilara.snotify.atlassian.common.security.key.secret;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import net.brilara.snotify.atlassian.common.enums.EKeyPurpose;
import net.brilara.snotify.atlassian.common.enums.EKeySource;
import net.brilara.snotify.atlassian.common.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.key.ASnotifyKey;
import net.brilara.snotify.atlassian.common.util.CertUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * S/MIME secret key, holding a private key together with its public
 * certificate.
 */
public class SnotifySmimeSecretKey extends ASnotifyKey<PrivateKey> implements ISnotifySecretKey<PrivateKey> {
    /** Class logger */
    private static final Logger log = LoggerFactory.getLogger(SnotifySmimeSecretKey.class);

    /** Private Key */
    private PrivateKey privateKey;

    /** Public Certificate */
    private X509Certificate publicCert;

    /**
     * Creates a new SnotifySmimeSecretKey instance.
     *
     * @param privateKey
     *            The private key
     * @param publicCert
     *            The public certificate
     */
    public SnotifySmimeSecretKey(final PrivateKey privateKey , final X509Certificate publicCert) {
        // UNKNOWN purpose means the certificate's key usage is never checked.
        this(privateKey, publicCert, EKeyPurpose.UNKNOWN);
    }

    /**
     * Creates a new SnotifySmimeSecretKey instance.
     *
     * @param privateKey
     *            The private key
     * @param publicCert
     *            The public certificate
     * @param keyPurpose
     *            The key purpose
     */
    public SnotifySmimeSecretKey(final PrivateKey privateKey , final X509Certificate publicCert , final EKeyPurpose keyPurpose) {
        super(keyPurpose);
        // Both fields are stored before the checks, so getKey and getPublicCert return the given
        // objects even when the key is marked invalid.
        this.privateKey = privateKey;
        this.publicCert = publicCert;
        // Check private key
        if (privateKey == null) {
            SnotifySmimeSecretKey.log.warn("Private key was <null>.");
            // A missing private key makes the key invalid and skips the remaining checks.
            setKeyValidity(EKeyValidity.INVALID);
            return;
        }
        // Check public certificate
        if (publicCert == null) {
            SnotifySmimeSecretKey.log.warn("Public certificate was <null>.");
            setKeyValidity(EKeyValidity.INVALID);
            return;
        }
        // Check purpose of public certificate
        if ((getKeyPurpose() != EKeyPurpose.UNKNOWN) && !CertUtil.isCertForPurpose(publicCert, getKeyPurpose())) {
            // An UNKNOWN purpose skips this check. Otherwise a certificate whose key usage rejects
            // the purpose makes the key invalid, but it is logged only at debug.
            SnotifySmimeSecretKey.log.debug("Certificate can not be used for purpose: {}", getKeyPurpose());
            setKeyValidity(EKeyValidity.INVALID);
        }
    }

    /**
     * Constructor for this class.
     *
     * @param passphraseValidity
     *            of the key
     */
    public SnotifySmimeSecretKey(final EKeyValidity passphraseValidity) {
        // The passphrase validity becomes the key validity, and the source is UNKNOWN.
        this(passphraseValidity, EKeySource.UNKNOWN);
    }

    /**
     * Constructor for this class.
     *
     * @param keyValidity
     *            of the key
     * @param keySource
     *            of the key
     */
    public SnotifySmimeSecretKey(final EKeyValidity keyValidity , final EKeySource keySource) {
        this(keyValidity, keySource, EKeyPurpose.UNKNOWN);
    }

    /**
     * Constructor for this class.
     *
     * @param passphraseValidity
     *            of the key
     * @param keySource
     *            of the key
     * @param keyPurpose
     *            The key purpose
     */
    public SnotifySmimeSecretKey(final EKeyValidity passphraseValidity , final EKeySource keySource , final EKeyPurpose keyPurpose) {

        // This key holds no key material, so getKey and getPublicCert return null. The validity is
        // taken as given and not checked against anything.
        super(keyPurpose);
        setKeyValidity(passphraseValidity);
        setKeySource(keySource);
    }

    @Override
    public PrivateKey getKey() {
        return privateKey;
    }

    /**
     * @return the publicCert
     */
    public X509Certificate getPublicCert() {
        return publicCert;
    }

    @Override
    public void destroy() {
        // All three of these must hold for isDestroyed() to report true, so a change here has to
        // be matched there.
        setKeyValidity(EKeyValidity.INVALID);
        privateKey = null;
        publicCert = null;
    }

    @Override
    public boolean isDestroyed() {
        // True after destroy(), and also for a key built with null private key and null
        // certificate, or built without key material and with INVALID validity.
        return (privateKey == null) && (publicCert == null) && (getKeyValidity() == EKeyValidity.INVALID);
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder(200);
        builder.append("S/MIME Secret Key. ");
        builder.append("Key Validity: ");
        builder.append(getKeyValidity());
        builder.append("; Key Purpose: ");
        builder.append(getKeyPurpose());
        builder.append("; Key Source: ");
        builder.append(getKeySource());
        builder.append("; Private Key: ");
        builder.append(privateKey);
        builder.append("; Public Certificate: ");
        builder.append(publicCert);
        return builder.toString();
    }
}
