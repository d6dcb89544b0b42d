package net.brilara.snotify.jira.gui;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.Extension;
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
 * Key material for the GUI tests, generated with Bouncy Castle and kept per e-mail address (and
 * password) for the run, so each key pair is generated once.
 */
public final class TestKeys {

	/** A private key and its self-signed certificate. */
	public record Smime(PrivateKey key, X509Certificate cert) {
	}

	/** A secret key ring and its public key ring. */
	public record Pgp(PGPSecretKeyRing secret, PGPPublicKeyRing pub) {
	}

	private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());
	private static final Map<String, Object> KEYS = new ConcurrentHashMap<>();

	private TestKeys() {
	}

	/**
	 * Certificate for the e-mail (subject E and CN, rfc822Name), valid from yesterday for a year, for
	 * signing and encryption of e-mail.
	 */
	public static Smime smime(final String email) throws Exception {
		Smime smime = (Smime) KEYS.get("smime:" + email);
		if (smime == null) {
			final long now = System.currentTimeMillis();
			smime = smime(email, new Date(now - 86_400_000L), new Date(now + 365L * 86_400_000L));
			KEYS.put("smime:" + email, smime);
		}
		return smime;
	}

	/**
	 * As {@link #smime(String)}, valid in the given period; generated anew on each call.
	 */
	public static Smime smime(final String email, final Date notBefore, final Date notAfter) throws Exception {
		final KeyPair kp = rsa();
		final X500Name name = new X500Name("CN=" + email + ",E=" + email);
		final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(SERIAL.incrementAndGet()), notBefore, notAfter, name, kp.getPublic());
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_emailProtection));
		builder.addExtension(Extension.subjectAlternativeName, false,
				new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
		final X509Certificate cert = new JcaX509CertificateConverter().setProvider(SecurityUtil.getProvider())
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA")
						.setProvider(SecurityUtil.getProvider()).build(kp.getPrivate())));
		return new Smime(kp.getPrivate(), cert);
	}

	/**
	 * Key ring with user ID "Test &lt;email&gt;": RSA master key (certify, sign) and RSA encryption
	 * sub key, the secret keys protected by the password.
	 */
	public static Pgp pgp(final String email, final char[] password) throws Exception {
		final String id = "pgp:" + email + ":" + new String(password);
		Pgp pgp = (Pgp) KEYS.get(id);
		if (pgp == null) {
			final Date now = new Date();
			final PGPSignatureSubpacketGenerator masterPackets = new PGPSignatureSubpacketGenerator();
			masterPackets.setKeyFlags(false, KeyFlags.CERTIFY_OTHER | KeyFlags.SIGN_DATA);
			masterPackets.setPreferredSymmetricAlgorithms(false, new int[] { SymmetricKeyAlgorithmTags.AES_256 });
			final PGPSignatureSubpacketGenerator subPackets = new PGPSignatureSubpacketGenerator();
			subPackets.setKeyFlags(false, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
			final PGPKeyRingGenerator gen = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION,
					new JcaPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, rsa(), now), "Test <" + email + ">",
					new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1),
					masterPackets.generate(), null,
					new JcaPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256),
					new JcePBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256,
							new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA256))
							.setProvider(SecurityUtil.getProvider()).build(password));
			gen.addSubKey(new JcaPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, rsa(), now), subPackets.generate(),
					null);
			pgp = new Pgp(gen.generateSecretKeyRing(), gen.generatePublicKeyRing());
			KEYS.put(id, pgp);
		}
		return pgp;
	}

	private static KeyPair rsa() throws Exception {
		final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		return gen.generateKeyPair();
	}
}
