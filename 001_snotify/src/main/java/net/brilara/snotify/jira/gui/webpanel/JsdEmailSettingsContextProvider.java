/*
 * Adapts the email settings panel context for JSD customer pages. When the context holds a "user"
 * entry, both the current and the profile user resolve to it, and the key and certificate
 * summaries use the JSD HTML style. On top of the parent map it adds flags for whether the
 * customer may choose between S/MIME and PGP and which one is preselected. These flags come from
 * the encryption type priority and the JSD upload flags, and lite mode allows both uploads. It
 * also adds a freshly generated XSRF token and the form field name to send it under.
 */
package net.brilara.snotify.jira.gui.webpanel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.enums.EEncryptionTypePriority;
import net.brilara.snotify.atlassian.gui.key.info.IKeyValueStyle;
import net.brilara.snotify.jira.common.JiraUser;
import net.brilara.snotify.jira.gui.key.info.JsdHtmlKeyValueStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsdEmailSettingsContextProvider extends EmailSettingsContextProvider {

	private static final String IS_CHOICE_ENABLED = "isChoiceEnabled";
	private static final String IS_SMIME_SELECTED = "isSmimeSelected";
	private static final String IS_PGP_SELECTED = "isPgpSelected";
	private static final String ATL_TOKEN_NAME = "atlTokeName";
	private static final String XSRF_TOKEN = "xsrfToken";

	private static final Logger log = LoggerFactory.getLogger(JsdEmailSettingsContextProvider.class);
	/**
	 * Entry checked before the parent's currentUser and profileUser keys.
	 */
	private static final String JSD_CUSTOMER_USER_KEY = "user";

	@Override
	public Map<String, Object> getContextMap(Map<String, Object> context) {
		// The parent map may be the user-error variant, but the keys below are added in every
		// case.
		Map<String, Object> contextMap = super.getContextMap(context);
		contextMap.put(JsdEmailSettingsContextProvider.IS_CHOICE_ENABLED, this.isChoiceEnabled());
		contextMap.put(JsdEmailSettingsContextProvider.IS_SMIME_SELECTED, this.isSmimeSelected());
		contextMap.put(JsdEmailSettingsContextProvider.IS_PGP_SELECTED, this.isPgpSelected());
		contextMap.put(JsdEmailSettingsContextProvider.ATL_TOKEN_NAME, this.getXsrfTokenName());
		// A new token is generated by XsrfTokenGenerator on every render.
		contextMap.put(JsdEmailSettingsContextProvider.XSRF_TOKEN, this.createXsrfToken());
		return contextMap;
	}

	private EEncryptionTypePriority getTypePriority() {
		return this.getAppProps().getEnum(EProperty.ENCRYPTION_TYPE_PRIORITY, EEncryptionTypePriority.class);
	}

	private boolean isAllowPgpUpload() {
		return this.getAppProps().getBoolean(EProperty.ALLOW_JSD_PGP_PUBLIC_KEY_OVERWRITE)
		       || this.getAppProps().getBoolean(EProperty.LITE_MODE);
	}

	private boolean isAllowSmimeUpload() {
		return this.getAppProps().getBoolean(EProperty.ALLOW_JSD_SMIME_CERTIFICATE_OVERWRITE)
		       || this.getAppProps().getBoolean(EProperty.LITE_MODE);
	}

	/**
	 * ONLY priorities never offer a choice, and PREFERRED priorities offer one only when uploads
	 * of both types are allowed. Unknown values log a warning and allow the choice.
	 */
	private boolean isChoiceEnabled() {
		switch (this.getTypePriority()) {
			case SMIME_ONLY:
			case PGP_ONLY:
				return false;
			case PGP_PREFERRED:
			case SMIME_PREFERRED:
				return this.isAllowPgpUpload() && this.isAllowSmimeUpload();
			default:
				log.warn("Unknwon value for 'Encryption Type Priority' found. Value found was '" + this.getTypePriority()
				         + "'. It is not yet implemented,");
				return true;
		}
	}

	/**
	 * For both PREFERRED priorities the result is the exact negation of isPgpSelected, so exactly
	 * one type is preselected. For example, PGP_PREFERRED with only S/MIME uploads allowed gives
	 * true here and false there.
	 */
	private boolean isSmimeSelected() {
		switch (this.getTypePriority()) {
			case SMIME_ONLY:
				return true;
			case PGP_ONLY:
				return false;
			case PGP_PREFERRED:
				return this.isAllowSmimeUpload() && !this.isAllowPgpUpload();
			case SMIME_PREFERRED:
				return this.isAllowSmimeUpload() || !this.isAllowPgpUpload();
			default:
				log.warn("Unknwon value for 'Encryption Type Priority' found. Value found was '" + this.getTypePriority()
				         + "'. It is not yet implemented,");
				return true;
		}
	}

	/**
	 * The default returns false here while isSmimeSelected returns true, so an unknown priority
	 * preselects S/MIME.
	 */
	private boolean isPgpSelected() {
		switch (this.getTypePriority()) {
			case SMIME_ONLY:
				return false;
			case PGP_ONLY:
				return true;
			case SMIME_PREFERRED:
				return this.isAllowPgpUpload() && !this.isAllowSmimeUpload();
			case PGP_PREFERRED:
				return this.isAllowPgpUpload() || !this.isAllowSmimeUpload();
			default:
				log.warn("Unknwon value for 'Encryption Type Priority' found. Value found was '" + this.getTypePriority()
				         + "'. It is not yet implemented,");
				return false;
		}
	}

	private String getXsrfTokenName() {
		// Field name under which the token from createXsrfToken is expected to be posted.
		return "atl_token";
	}

	private String createXsrfToken() {
		XsrfTokenGenerator generator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);
		return generator.generateToken();
	}

	@Override
	protected JiraUser getCurrentUser(Map<String, Object> context) {
		if (context.get(JsdEmailSettingsContextProvider.JSD_CUSTOMER_USER_KEY) != null) {
			return new JiraUser((ApplicationUser) context.get(JsdEmailSettingsContextProvider.JSD_CUSTOMER_USER_KEY));
		} else {
			return super.getCurrentUser(context);
		}
	}

	@Override
	protected JiraUser getProfileUser(Map<String, Object> context) {
		if (context.get(JsdEmailSettingsContextProvider.JSD_CUSTOMER_USER_KEY) != null) {
			return new JiraUser((ApplicationUser) context.get(JsdEmailSettingsContextProvider.JSD_CUSTOMER_USER_KEY));
		} else {
			return super.getProfileUser(context);
		}
	}

	@Override
	protected IKeyValueStyle getKeyValueStyle() {
		return new JsdHtmlKeyValueStyle();
	}
}
