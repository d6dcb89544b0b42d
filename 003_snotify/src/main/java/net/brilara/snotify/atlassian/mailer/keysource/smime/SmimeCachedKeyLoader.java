package net.brilara.snotify.atlassian.mailer.keysource.smime;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.IUser;
import net.brilara.snotify.atlassian.common.enums.EKeySource;
import net.brilara.snotify.atlassian.common.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.key.publicly.SnotifySmimePublicKey;
import net.brilara.snotify.atlassian.common.util.SmimeUtil;
import net.brilara.snotify.atlassian.mailer.keysource.ACachedKeyLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a certificate previously cached in the user's properties under EMAIL_SMIME_CERT, rather
 * than querying an external source.
 */
public class SmimeCachedKeyLoader extends ACachedKeyLoader<SnotifySmimePublicKey> {

	private static final Logger log = LoggerFactory.getLogger(SmimeCachedKeyLoader.class);

	public SmimeCachedKeyLoader(final IUser<?> user, final ISnotifyUserProperties userProps) {
		super(user, userProps);
	}

	@Override
	protected SnotifySmimePublicKey loadInternalKey() throws Exception {
		IUser<?> user = getUser();
		ISnotifyUserProperties userProps = getUserProperties();
		// Absent bytes mean NOT_FOUND. Bytes that fail to parse mean ERROR, so a corrupt cache
		// entry is reported instead of being treated as missing.
		byte[] cert = userProps.getBytes(EProperty.EMAIL_SMIME_CERT, user);
		if (cert != null) {
			log.debug("Loading cached certificate of user {} from user properties.", user);
			try {
				X509Certificate certificate = SmimeUtil.createCertificate(cert);
				SnotifySmimePublicKey key = new SnotifySmimePublicKey(certificate, user.getEmail());
				key.setKeySource(getUserKeySource());
				return key;
			} catch (CertificateException e) {
				log.error("Could not parse certificate stored for user " + user + ". Error message: " + e.getMessage(), e);
				return getValidityKey(EKeyValidity.ERROR);
			}
		}
		log.debug("User {} has no cached certificate stored.", user);
		return getValidityKey(EKeyValidity.NOT_FOUND);
	}

	/**
	 * The source stored next to the cached certificate wins. Only when none is stored does the
	 * loader's own key source apply.
	 */
	private EKeySource getUserKeySource() {
		EKeySource keySource = getUserProperties().getEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, EKeySource.class, getUser());
		if (keySource != null) {
			return keySource;
		}
		return getKeySource();
	}
	
	@Override
	protected SnotifySmimePublicKey getValidityKey(EKeyValidity validity) {
		return new SnotifySmimePublicKey(validity, getKeySource());
	}

	@Override
	public String toString() {
		return "SmimeCachedKeyLoader [user=" + getUser() + "]";
	}

}
