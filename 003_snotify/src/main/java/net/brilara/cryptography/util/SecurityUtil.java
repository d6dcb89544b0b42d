package net.brilara.cryptography.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.PKIXParameters;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.brilara.thirdparty.org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityUtil {

	private static final Logger log = LoggerFactory.getLogger(SecurityUtil.class);

	/**
	 * Initializes the {@linkplain BouncyCastleProvider Bouncy Castle Provider} if
	 * it's not already initialized and returns it.
	 */
	public static final Provider getProvider() {
		// The provider is looked up by this name, so once it is registered it is reused.
		Provider provider = Security.getProvider("BRILARA-BC");
		if (provider == null) {
			log.debug("Initializing Bouncy Castle Provider.");
			provider = new BouncyCastleProvider();
			// addProvider appends the provider at the lowest preference, so providers already
			// installed are tried first for the algorithms they offer.
			Security.addProvider(provider);
		}
		return provider;
	}

	/**
	 * Overwrites the password. Null is accepted and ignored.
	 */
	public static final void clearPassword(char[] password) {
		if (password != null) {
			Arrays.fill(password, '\0');
		}
	}

	/**
	 * Loads the trusted certificates of the Java runtime (<code>lib/security/cacerts</code>).
	 */
	public static final KeyStore getJavaTrustStore() throws IOException, GeneralSecurityException {
		Path cacerts = Path.of(System.getProperty("java.home"), "lib", "security", "cacerts");
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = Files.newInputStream(cacerts)) {
			// Only certificates are read, so no password is needed.
			trustStore.load(in, null);
		}
		return trustStore;
	}

	/**
	 * Checks the code signature of the jar that holds this class: every entry of the jar must be
	 * signed by the signer of this class, and the signer's certificate chain must be trusted by
	 * the Java runtime. Classes loaded from a directory, an unsigned jar or a jar that was altered
	 * give <code>false</code>.
	 */
	public static final boolean checkSelfIntegrity() {
		try {
			CodeSource codeSource = SecurityUtil.class.getProtectionDomain().getCodeSource();
			URL location = codeSource == null ? null : codeSource.getLocation();
			if (location == null || !"file".equals(location.getProtocol())) {
				log.debug("Code source is not a local file: {}", location);
				return false;
			}
			File file = new File(location.toURI());
			if (!file.isFile()) {
				log.debug("Code is not loaded from a jar: {}", file);
				return false;
			}
			String ownEntry = SecurityUtil.class.getName().replace('.', '/') + ".class";
			try (JarFile jar = new JarFile(file, true)) {
				JarEntry own = jar.getJarEntry(ownEntry);
				if (own == null) {
					return false;
				}
				readFully(jar, own);
				CodeSigner[] ownSigners = own.getCodeSigners();
				if (ownSigners == null || ownSigners.length == 0) {
					log.debug("Jar {} is not signed.", file);
					return false;
				}
				List<CodeSigner> ownSignerList = Arrays.asList(ownSigners);
				// Every entry must be signed by one of the signers of this class. Reading an entry
				// whose digest does not match throws a SecurityException.
				for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
					JarEntry entry = entries.nextElement();
					if (entry.isDirectory() || isSignatureFile(entry.getName())) {
						continue;
					}
					readFully(jar, entry);
					CodeSigner[] signers = entry.getCodeSigners();
					if (signers == null || Arrays.stream(signers).noneMatch(ownSignerList::contains)) {
						log.debug("Entry {} of jar {} is not signed.", entry.getName(), file);
						return false;
					}
				}
				for (CodeSigner signer : ownSigners) {
					if (isTrusted(signer.getSignerCertPath())) {
						return true;
					}
				}
				log.debug("No signer of jar {} is trusted.", file);
				return false;
			}
		} catch (Exception e) {
			log.debug("Code signature could not be verified: " + e.getMessage(), e);
			return false;
		}
	}

	private static boolean isSignatureFile(String name) {
		String upper = name.toUpperCase();
		return upper.startsWith("META-INF/") && (upper.equals("META-INF/MANIFEST.MF") || upper.endsWith(".SF")
				|| upper.endsWith(".RSA") || upper.endsWith(".DSA") || upper.endsWith(".EC"));
	}

	private static void readFully(JarFile jar, JarEntry entry) throws IOException {
		// Signatures of an entry are only checked and known after it has been read to the end.
		try (InputStream in = jar.getInputStream(entry)) {
			in.transferTo(OutputStream.nullOutputStream());
		}
	}

	private static boolean isTrusted(CertPath certPath) {
		try {
			PKIXParameters params = new PKIXParameters(getJavaTrustStore());
			params.setRevocationEnabled(false);
			CertPathValidator.getInstance("PKIX").validate(certPath, params);
			return true;
		} catch (Exception e) {
			log.debug("Signer certificate is not trusted: " + e.getMessage(), e);
			return false;
		}
	}

}
