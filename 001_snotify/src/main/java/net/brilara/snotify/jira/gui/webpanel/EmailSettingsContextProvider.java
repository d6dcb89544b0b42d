/*
 * Builds the render context for a web panel that shows a profile user's S/MIME certificate and PGP
 * public key. getContextMap copies the incoming context and resolves the viewing and profile users
 * from it. If either is missing it only sets a user-error flag; otherwise it adds certificate and
 * key bytes, HTML summaries of them, an edit-allowed flag and a warning about several users
 * sharing one email. The app-wide encryption type priority chooses which sections appear. Lite
 * mode combined with each user's key source decides whether stored material is read at all. The
 * app and user property services come in through setters and must be set before getContextMap
 * runs.
 */
package net.brilara.snotify.jira.gui.webpanel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.common.enums.EEncryptionTypePriority;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.gui.key.info.IKeyValueStyle;
import net.brilara.snotify.atlassian.gui.key.info.PgpPublicKeyInfoBuilder;
import net.brilara.snotify.atlassian.gui.key.info.SmimeCertInfoBuilder;
import net.brilara.snotify.jira.common.JiraUser;
import net.brilara.snotify.jira.common.SnotifyI18n;
import net.brilara.snotify.jira.gui.key.info.HtmlKeyValueStyle;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class EmailSettingsContextProvider implements ContextProvider {
	/**
	 * Keys under which the host context supplies the ApplicationUser whose profile is shown and
	 * the one viewing it.
	 */
	private static final String PROFILE_USER_KEY = "profileUser";
	private static final String CURRENT_USER_KEY = "currentUser";

	// Context Keys
	private static final String EMAIL_CERT_CONTEXT = "cert";
	/**
	 * Localized HTML summary of the certificate, or a not-found or error message when none can be
	 * shown.
	 */
	private static final String EMAIL_CERT_INFO_CONTEXT = "cert_info_html";
	private static final String EMAIL_KEY_CONTEXT = "key";
	private static final String EMAIL_KEY_INFO_CONTEXT = "key_info_html";
	/**
	 * True only when the viewer looks at their own profile and the overwrite settings allow it;
	 * see isEditAllowed.
	 */
	private static final String EDIT_ALLOWED_CONTEXT = "edit_allowed";
	private static final String USER_ERROR_CONTEXT = "user_error";
	/**
	 * Set to true only when editing is allowed and more than one user is registered under the
	 * profile user's email.
	 */
	private static final String MULTIPLE_USER_WARNING_CONTEXT = "multiple_users";

	private static final Logger log = LoggerFactory.getLogger(EmailSettingsContextProvider.class);
	/**
	 * Null until the autowired setters run; every context method reads through the getters.
	 */
	private ISnotifyAppProperties appProps;
	private ISnotifyUserProperties userProps;

	@Override
	public void init(Map<String, String> params) throws PluginParseException {
		// Not needed...
	}

	@Override
	public Map<String, Object> getContextMap(Map<String, Object> context) {
		JiraUser currentUser = this.getCurrentUser(context);
		JiraUser profileUser = this.getProfileUser(context);

		// Copying keeps the caller's map unchanged while carrying all of its entries through to
		// the template.
		Map<String, Object> contextMap = new HashMap<>(context);
		// No current or profile user -> Add error.
		if ((currentUser == null) || (profileUser == null)) {
			// Only the error flag is added here, so cert, key and edit_allowed are absent from the
			// map and the template has to cope with missing keys.
			this.fillContextUserError(contextMap);
			// Fill everything else normally.
		} else {
			this.fillContext(contextMap, profileUser, currentUser);
		}

		return contextMap;
	}

	/**
	 * Returns null when the entry is absent, which getContextMap turns into the user-error flag. A
	 * value that is not an ApplicationUser fails the cast.
	 */
	protected JiraUser getProfileUser(Map<String, Object> context) {
		if (context.get(EmailSettingsContextProvider.PROFILE_USER_KEY) != null) {
			return new JiraUser((ApplicationUser) context.get(EmailSettingsContextProvider.PROFILE_USER_KEY));
		} else {
			EmailSettingsContextProvider.log.error("No profile user was found in context map.");
			return null;
		}
	}

	protected JiraUser getCurrentUser(Map<String, Object> context) {
		if (context.get(EmailSettingsContextProvider.CURRENT_USER_KEY) != null) {
			return new JiraUser((ApplicationUser) context.get(EmailSettingsContextProvider.CURRENT_USER_KEY));
		} else {
			EmailSettingsContextProvider.log.error("No current user was found in context map.");
			return null;
		}
	}

	private void fillContextUserError(Map<String, Object> context) {
		context.put(EmailSettingsContextProvider.USER_ERROR_CONTEXT, true);
	}

	private void fillContext(Map<String, Object> context, JiraUser profileUser, JiraUser currentUser) {
		// Messages are built for the viewer's language, not the profile owner's.
		ISnotifyI18n i18n = new SnotifyI18n(ComponentAccessor.getI18nHelperFactory().getInstance(currentUser.getActualUser()));

		EEncryptionTypePriority typePriority = this.getAppProps().getEnum(EProperty.ENCRYPTION_TYPE_PRIORITY,
		                                                                  EEncryptionTypePriority.class);

		// PGP_ONLY omits the S/MIME entries and SMIME_ONLY omits the PGP entries. Every other
		// priority fills both.
		if (typePriority != EEncryptionTypePriority.PGP_ONLY) {
			context.putAll(this.getSmimeCertContext(profileUser, i18n));
		}

		if (typePriority != EEncryptionTypePriority.SMIME_ONLY) {
			context.putAll(this.getPgpCertContext(profileUser, i18n));
		}

		boolean editAllowed = this.isEditAllowed(profileUser, currentUser, typePriority);
		context.put(EmailSettingsContextProvider.EDIT_ALLOWED_CONTEXT, editAllowed);
		context.put(EmailSettingsContextProvider.MULTIPLE_USER_WARNING_CONTEXT,
		            editAllowed && (JiraUser.lookupUsers(profileUser.getEmail()).size() > 1));
	}

	/**
	 * Editing requires the viewer to be the profile user. In lite mode that alone is enough.
	 * Otherwise the overwrite flags for the active priority decide, and with both types allowed a
	 * single flag suffices: for example, S/MIME overwrite false and PGP overwrite true gives true.
	 */
	private boolean isEditAllowed(JiraUser profileUser, JiraUser currentUser,
			EEncryptionTypePriority typePriority) {
		boolean allowed = currentUser.equals(profileUser);
		if (allowed && !this.getAppProps().getBoolean(EProperty.LITE_MODE)) {
			if (typePriority == EEncryptionTypePriority.PGP_ONLY) {
				allowed = this.getAppProps().getBoolean(EProperty.ALLOW_PGP_PUBLIC_KEY_OVERWRITE);
			} else if (typePriority == EEncryptionTypePriority.SMIME_ONLY) {
				allowed = this.getAppProps().getBoolean(EProperty.ALLOW_SMIME_CERTIFICATE_OVERWRITE);
			} else { // Both is allowed
				boolean smime = this.getAppProps().getBoolean(EProperty.ALLOW_SMIME_CERTIFICATE_OVERWRITE);
				boolean pgp = this.getAppProps().getBoolean(EProperty.ALLOW_PGP_PUBLIC_KEY_OVERWRITE);
				allowed = (smime || pgp);
			}
		}
		return allowed;
	}

	private Map<String, Object> getSmimeCertContext(JiraUser user, ISnotifyI18n i18n) {
		String displayName = user.getDisplayName();
		byte[] cert = null;
		String certInfo = null;

		// The stored certificate is read unless lite mode is on and the user's S/MIME key source
		// is something other than USER. In that case cert stays null and the not-found text is
		// shown.
		if (!this.getAppProps().getBoolean(EProperty.LITE_MODE)
				|| (this.getUserProps().getEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, EKeySource.class,
						user) == EKeySource.USER)) {
			cert = this.getUserProps().getBytes(EProperty.EMAIL_SMIME_CERT, user);
		}
		if (cert == null) {
			certInfo = i18n.getText("email-security.settings.smime.notfound");
			EmailSettingsContextProvider.log.debug("No certificate specified for user: {}", displayName);
		} else {
			try {
				certInfo = this.buildCertInfo(cert, i18n, user);
				EmailSettingsContextProvider.log.debug("Certificate information for user {}: {}", displayName,
				                                       certInfo);
			} catch (CertificateException e) {
				// A certificate that cannot be parsed does not break the panel: the exception
				// message is shown through the localized error text, and the raw bytes are still
				// put into the context.
				EmailSettingsContextProvider.log.warn("Could not load public certificate for user: " + displayName, e);
				certInfo = i18n.getText("email-security.settings.smime.error", e.getLocalizedMessage());
			}
		}

		Map<String, Object> contextMap = new HashMap<>();
		// Both keys are always present in the result, and cert may be null.
		contextMap.put(EmailSettingsContextProvider.EMAIL_CERT_CONTEXT, cert);
		contextMap.put(EmailSettingsContextProvider.EMAIL_CERT_INFO_CONTEXT, certInfo);
		return contextMap;
	}

	private Map<String, Object> getPgpCertContext(JiraUser user, ISnotifyI18n i18n) {
		String displayName = user.getDisplayName();
		byte[] key = null;
		String keyInfo = null;
		Long keyId = null;

		// The same lite-mode and key-source gate as for S/MIME, applied with the PGP key source.
		if (!this.getAppProps().getBoolean(EProperty.LITE_MODE)
				|| (this.getUserProps().getEnum(EProperty.EMAIL_PGP_KEY_SOURCE, EKeySource.class,
						user) == EKeySource.USER)) {
			key = this.getUserProps().getBytes(EProperty.EMAIL_PGP_KEY, user);
			keyId = this.getUserProps().getLong(EProperty.EMAIL_PGP_KEY_ID, user);
		}
		// Both the key bytes and the key id are needed, so if either is missing the not-found text
		// is shown.
		if ((keyId == null) || (key == null)) {
			keyInfo = i18n.getText("email-security.settings.pgp.notfound");
			EmailSettingsContextProvider.log.debug("No public key specified for user: {}", displayName);
		} else {
			try {
				// keyId is unboxed to long here, which the null check above allows.
				keyInfo = this.buildKeyInfo(key, keyId, i18n, user);
				EmailSettingsContextProvider.log.debug("Key information for user {}: {}", displayName, keyInfo);
			} catch (IOException | PGPException e) {
				EmailSettingsContextProvider.log.warn("Could not load PGP key for user: " + displayName, e);
				keyInfo = i18n.getText("email-security.settings.pgp.error", e.getLocalizedMessage());
			}
		}

		Map<String, Object> contextMap = new HashMap<>();
		contextMap.put(EmailSettingsContextProvider.EMAIL_KEY_CONTEXT, key);
		contextMap.put(EmailSettingsContextProvider.EMAIL_KEY_INFO_CONTEXT, keyInfo);
		return contextMap;
	}

	/**
	 * The builder is also given the user and user properties, and the output format comes from
	 * getKeyValueStyle, which subclasses override.
	 */
	private String buildCertInfo(byte[] cert, ISnotifyI18n i18n, JiraUser user) throws CertificateException {
		SmimeCertInfoBuilder builder = new SmimeCertInfoBuilder(cert, i18n);
		builder.setUser(user);
		builder.setUserProps(this.getUserProps());
		return builder.build(this.getKeyValueStyle());
	}

	private String buildKeyInfo(byte[] key, long keyId, ISnotifyI18n i18n, JiraUser user)
			throws IOException, PGPException {
		PgpPublicKeyInfoBuilder builder = new PgpPublicKeyInfoBuilder(key, keyId, i18n);
		builder.setUser(user);
		builder.setUserProps(this.getUserProps());
		return builder.build(this.getKeyValueStyle());
	}

	/**
	 * A new style object is created on each call. The JSD subclass replaces it with its own style.
	 */
	protected IKeyValueStyle getKeyValueStyle() {
		return new HtmlKeyValueStyle();
	}

	public ISnotifyAppProperties getAppProps() {
		return this.appProps;
	}

	@Autowired
	public void setAppProps(ISnotifyAppProperties appProps) {
		this.appProps = appProps;
	}

	public ISnotifyUserProperties getUserProps() {
		return this.userProps;
	}

	@Autowired
	public void setUserProps(ISnotifyUserProperties userProps) {
		this.userProps = userProps;
	}
}
