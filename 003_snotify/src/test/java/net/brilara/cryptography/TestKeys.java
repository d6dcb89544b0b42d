/*
 * Generates fresh key material for tests: RSA key pairs, an S/MIME private key with a self-signed
 * certificate, and a PGP secret ring with its matching public ring. Every call creates new keys,
 * which is slow, so test classes call these methods once in setup and keep the results in static
 * fields. The certificate builder, certificate converter and PGP secret key encryptor all use the
 * provider from SecurityUtil.getProvider(). A counter shared by all calls supplies the certificate
 * serial numbers.
 */
package net.brilara.cryptography;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.Extension;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.GeneralName;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.GeneralNames;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.KeyPurposeId;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.KeyUsage;
import net.brilara.thirdparty.org.bouncycastle.bcpg.HashAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.bcpg.sig.KeyFlags;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPKeyPair;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPKeyRingGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import net.brilara.thirdparty.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Key material for tests, generated with Bouncy Castle: an S/MIME key with a self-signed
 * certificate and a PGP key ring (RSA sign/certify master key, RSA encryption sub key).
 */
public final class TestKeys {

    /** A private key and its certificate. */
    public record Smime(PrivateKey key, X509Certificate cert) {
    }

    /** A secret key ring and its public key ring. */
    public record Pgp(PGPSecretKeyRing secret, PGPPublicKeyRing pub) {
    }

    /**
     * Seeded with the current milliseconds; incrementAndGet gives every certificate made in this
     * JVM its own serial, even across threads. For example, a seed of 1000 gives serials 1001,
     * 1002 and so on.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    private TestKeys() {
    }

    /**
     * Each call makes a new 2048-bit RSA pair with the default JCA provider; both smimeCert and
     * pgpKeyRing draw their keys from here.
     */
    public static KeyPair rsa() throws Exception {
        final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        return gen.generateKeyPair();
    }

    /**
     * Self-signed certificate for the email (subject E and CN, rfc822Name), valid from yesterday
     * for a year, key usage digitalSignature + keyEncipherment, extended key usage emailProtection.
     */
    public static Smime smimeCert(final String email) throws Exception {
        final KeyPair kp = rsa();
        // The same name serves as subject and issuer, so the certificate is self-signed and can
        // act as its own trust anchor.
        final X500Name name = new X500Name("CN=" + email + ",E=" + email);
        final long now = System.currentTimeMillis();
        // Valid from one day (86,400,000 ms) before now until 365 days after now, so the
        // certificate is already valid when it is checked right after creation.
        final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(now - 86_400_000L),
                new Date(now + 365L * 86_400_000L), name, kp.getPublic());
        // Marked critical; digitalSignature covers signing mail, and keyEncipherment covers RSA
        // key transport when the mail is encrypted to this certificate.
        builder.addExtension(Extension.keyUsage, true,
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_emailProtection));
        // The rfc822Name alternative name puts the address in a second place besides the subject.
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
        // The builder's content is signed with SHA256withRSA under the pair's own private key, and
        // the resulting holder is converted to a JCA X509Certificate.
        final X509Certificate cert = new JcaX509CertificateConverter().setProvider(SecurityUtil.getProvider())
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA")
                        .setProvider(SecurityUtil.getProvider()).build(kp.getPrivate())));
        return new Smime(kp.getPrivate(), cert);
    }

    /**
     * PGP key ring with user ID "Test &lt;email&gt;", protected by the password, preferring AES 256
     * and AES 128.
     */
    public static Pgp pgpKeyRing(final String email, final char[] password) throws Exception {
        final Date now = new Date();
        // Master and sub key are two separate RSA pairs with the same creation time.
        final PGPKeyPair master = new JcaPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, rsa(), now);
        final PGPKeyPair sub = new JcaPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, rsa(), now);

        final PGPSignatureSubpacketGenerator masterPackets = new PGPSignatureSubpacketGenerator();
        // Only the master may certify and sign; the sub key below is limited to encryption, so
        // signing uses the master and encryption uses the sub key.
        masterPackets.setKeyFlags(false, KeyFlags.CERTIFY_OTHER | KeyFlags.SIGN_DATA);
        masterPackets.setPreferredSymmetricAlgorithms(false,
                new int[] { SymmetricKeyAlgorithmTags.AES_256, SymmetricKeyAlgorithmTags.AES_128 });
        final PGPSignatureSubpacketGenerator subPackets = new PGPSignatureSubpacketGenerator();
        subPackets.setKeyFlags(false, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);

        // The positive certification binds the user ID to the master. Secret keys are locked with
        // AES-256 under the password, with SHA-256 for deriving the key from the password; the
        // SHA-1 calculator is the one the generator takes for its checksums.
        final PGPKeyRingGenerator gen = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, master,
                "Test <" + email + ">",
                new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1),
                masterPackets.generate(), null,
                new JcaPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256),
                new JcePBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256,
                        new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA256))
                        .setProvider(SecurityUtil.getProvider()).build(password));
        // Adds the encryption sub key with its binding signature; it comes after the master, so in
        // the public ring it is the second key.
        gen.addSubKey(sub, subPackets.generate(), null);
        // Both rings come from the same generator, so they hold the same key IDs.
        return new Pgp(gen.generateSecretKeyRing(), gen.generatePublicKeyRing());
    }
}
