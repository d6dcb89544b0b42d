/*
 * Wraps an S/MIME private key, its certificate and a mutable list of intermediate certificates for
 * signing. The key constructors validate in order: private key, then certificate, then purpose.
 * The first failure sets INVALID, and a key that passes keeps the validity the base constructor
 * gave it. The validity-only constructors carry no material and take validity, source and purpose
 * as given. destroy() drops the key and certificate and marks the key INVALID, and isDestroyed()
 * checks exactly that.
 */
package net.brilara.cryptography.key.smime;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.util.SmimeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * S/MIME secret key, holding a private key together with its public
 * certificate.
 */
public class SmimeSignKey extends ACryptographyKey<PrivateKey> implements ISecretCryptographyKey<PrivateKey> {
    /** Class logger */
    private static final Logger log = LoggerFactory.getLogger(SmimeSignKey.class);

    /** Private Key */
    private PrivateKey privateKey;

    /** Public Certificate */
    private X509Certificate publicCert;

    /** Intermediate certificates of the chain, filled by the loader */
    private final List<X509Certificate> intermediateCerts = new ArrayList<>();

    /**
     * Creates a new SmimeSignKey instance.
     *
     * @param privateKey
     *            The private key
     * @param publicCert
     *            The public certificate
     */
    public SmimeSignKey(final PrivateKey privateKey , final X509Certificate publicCert) {
        // UNKNOWN purpose means the certificate's key usage is never checked.
        this(privateKey, publicCert, EKeyPurpose.UNKNOWN);
    }

    /**
     * Creates a new SmimeSignKey instance.
     *
     * @param privateKey
     *            The private key
     * @param publicCert
     *            The public certificate
     * @param keyPurpose
     *            The key purpose
     */
    public SmimeSignKey(final PrivateKey privateKey , final X509Certificate publicCert , final EKeyPurpose keyPurpose) {
        // The purpose goes to the base class and is read back through getKeyPurpose() for the
        // check below.
        super(keyPurpose);
        // Both fields are stored before the checks, so getKey and getPublicCert return the given
        // objects even when the key is marked invalid.
        this.privateKey = privateKey;
        this.publicCert = publicCert;
        // Check private key
        if (privateKey == null) {
            SmimeSignKey.log.warn("Private key was <null>.");
            // A missing private key makes the key invalid and skips the remaining checks.
            setKeyValidity(EKeyValidity.INVALID);
            return;
        }
        // Check public certificate
        if (publicCert == null) {
            // Reached only with a non-null private key, so a key missing both is logged just for
            // the private key.
            SmimeSignKey.log.warn("Public certificate was <null>.");
            setKeyValidity(EKeyValidity.INVALID);
            return;
        }
        // Check purpose of public certificate
        if ((getKeyPurpose() != EKeyPurpose.UNKNOWN) && !SmimeUtil.isCertForPurpose(publicCert, getKeyPurpose())) {
            // An UNKNOWN purpose skips this check. Otherwise a certificate whose key usage rejects
            // the purpose makes the key invalid, but it is logged only at debug.
            SmimeSignKey.log.debug("Certificate can not be used for purpose: {}", getKeyPurpose());
            // No return is needed because this is the last check; a passing certificate leaves the
            // validity untouched.
            setKeyValidity(EKeyValidity.INVALID);
        }
    }

    /**
     * Constructor for this class.
     *
     * @param passphraseValidity
     *            of the key
     */
    public SmimeSignKey(final EKeyValidity passphraseValidity) {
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
    public SmimeSignKey(final EKeyValidity keyValidity , final EKeySource keySource) {
        // Delegates with an UNKNOWN purpose, so the purpose is only reported by toString.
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
    public SmimeSignKey(final EKeyValidity passphraseValidity , final EKeySource keySource , final EKeyPurpose keyPurpose) {

        // This key holds no key material, so getKey and getPublicCert return null. The validity is
        // taken as given and not checked against anything.
        super(keyPurpose);
        // Set after super(keyPurpose), so these values replace whatever the base constructor
        // assigned.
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

    /**
     * @return the intermediate certificates (mutable)
     */
    public List<X509Certificate> getIntermediateCerts() {
        // The same list instance on every call; callers fill it directly. destroy() leaves it
        // untouched, and isDestroyed() ignores it.
        return intermediateCerts;
    }

    @Override
    public ECryptographyType getCryptography() {
        return ECryptographyType.SMIME;
    }

    @Override
    public void destroy() {
        // All three of these must hold for isDestroyed() to report true, so a change here has to
        // be matched there.
        setKeyValidity(EKeyValidity.INVALID);
        // Dropping the references is all that destroy() does to the key material here.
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
        // 200 is only the initial capacity; the builder grows for longer certificate text.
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
