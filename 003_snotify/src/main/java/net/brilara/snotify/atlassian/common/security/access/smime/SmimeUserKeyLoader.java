/*
 * Rebuilds a user's S/MIME certificate from the bytes cached under EMAIL_SMIME_CERT and wraps it
 * in an SmimeEncryptionKey bound to the user's current email. A parsed key takes the origin stored
 * in EMAIL_SMIME_KEY_SOURCE, while NOT_FOUND and ERROR placeholders always carry UNKNOWN.
 * AKeyLoader reaches this through loadInternalKey and getValidityKey.
 */
package net.brilara.snotify.atlassian.common.security.access.smime;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.user.IUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a certificate previously cached in the user's properties under EMAIL_SMIME_CERT, rather
 * than querying an external source.
 */
public class SmimeUserKeyLoader extends AKeyLoader<SmimeEncryptionKey, IUser<?>> {

	private static final Logger log = LoggerFactory.getLogger(SmimeUserKeyLoader.class);

	private final ISnotifyUserProperties userProps;

	public SmimeUserKeyLoader(final ISnotifyUserProperties userProps) {
		// Checked once, so loadInternalKey can use userProps without a null check.
		if (userProps == null) {
			throw new IllegalArgumentException("User Properties must not be null.");
		}
		this.userProps = userProps;
	}

	@Override
	protected SmimeEncryptionKey loadInternalKey(final IUser<?> user) throws Exception {
		// Absent bytes mean NOT_FOUND. Bytes that fail to parse mean ERROR, so a corrupt cache
		// entry is reported instead of being treated as missing.
		byte[] cert = userProps.getBytes(EProperty.EMAIL_SMIME_CERT, user);
		if (cert != null) {
			log.debug("Loading cached certificate of user {} from user properties.", user);
			try {
				// Only a CertificateException from parsing is turned into ERROR here; any other
				// exception leaves through the throws clause.
				X509Certificate certificate = SmimeUtil.createCertificate(cert);
				// The email comes from the user, not from the certificate.
				SmimeEncryptionKey key = new SmimeEncryptionKey(certificate, user.getEmail());
				key.setKeySource(getUserKeySource(user));
				return key;
			} catch (CertificateException e) {
				log.error("Could not parse certificate stored for user " + user + ". Error message: " + e.getMessage(), e);
				return getValidityKey(EKeyValidity.ERROR);
			}
		}
		log.debug("User {} has no cached certificate stored.", user);
		// Reached only when no bytes are stored; a parse failure has already returned inside the
		// branch.
		return getValidityKey(EKeyValidity.NOT_FOUND);
	}

	/**
	 * The source stored next to the cached certificate wins. Only when none is stored does the
	 * loader's own key source apply.
	 */
	private EKeySource getUserKeySource(final IUser<?> user) {
		EKeySource keySource = userProps.getEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, EKeySource.class, user);
		if (keySource != null) {
			return keySource;
		}
		return getKeySource();
	}
	
	@Override
	protected SmimeEncryptionKey getValidityKey(EKeyValidity validity) {
		return new SmimeEncryptionKey(validity, getKeySource());
	}

	@Override
	public EKeySource getKeySource() {
		// UNKNOWN serves both as the placeholder source and as the fallback when no origin was
		// stored, so by source alone a key with an unrecorded origin looks like a placeholder.
		return EKeySource.UNKNOWN;
	}

	@Override
	public ECryptographyType getCryptography() {
		return ECryptographyType.SMIME;
	}

	@Override
	public String toString() {
		return "SmimeUserKeyLoader";
	}

}
