/*
 * Shared helpers for REST endpoints that accept public PGP keys and S/MIME certificates.
 * isUploadAllowed decides from app properties whether an upload of a given type is permitted,
 * hasMatchinXsrfToken compares a submitted token with the one stored in the HTTP session, and
 * createResponse builds JAX-RS responses whose language follows the authenticated user's locale.
 * The services are injected through the autowired setters and read back through the protected
 * getters, and the I18n helper is built lazily from the authentication context.
 */
package net.brilara.snotify.jira.gui.rest.profile;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.core.Response;

import java.util.Objects;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PublicUserEditing {
	/**
	 * Session attribute whose value a submitted token must equal for hasMatchinXsrfToken to return
	 * true.
	 */
	private static final String XSRF_TOKEN_SESSION_KEY = "atlassian.xsrf.token";
	private final Logger log = LoggerFactory.getLogger(this.getClass());


	@ComponentImport
	private JiraAuthenticationContext authContext;
	private ISnotifyAppProperties appProps;
	private ISnotifyUserProperties userProps;
	private I18nHelper i18n;

	/**
	 * A null type and any enum constant other than PGP or SMIME yield false. Lite mode permits
	 * both types, whatever their JSD overwrite flags say.
	 */
	protected boolean isUploadAllowed(ECryptographyType type) {
		if (type == null) {
			return false;
		} else {
			switch (type) {
			case PGP:
				return this.getAppProps().getBoolean(EProperty.ALLOW_JSD_PGP_PUBLIC_KEY_OVERWRITE)
				       || this.getAppProps().getBoolean(EProperty.LITE_MODE);
			case SMIME:
				return this.getAppProps().getBoolean(EProperty.ALLOW_JSD_SMIME_CERTIFICATE_OVERWRITE)
				       || this.getAppProps().getBoolean(EProperty.LITE_MODE);
			default:
				return false;
			}
		}
	}

	/**
	 * With a null entity the overload below sets neither a body nor a Content-Language.
	 */
	protected Response createResponse(Response.Status status) {
		return this.createResponse(status, null);
	}

	protected Response createResponse(Response.Status status, Object entity) {
		Response.ResponseBuilder builder = Response.status(status);
		if (entity != null) {
			// The language is set only when a body is present, and it is taken from the auth
			// context's current locale.
			builder.language(this.getAuthContext().getLocale()).entity(entity);
		}
		return builder.build();
	}

	/**
	 * Both arguments must be non-null. Objects.equals also returns false when the session has no
	 * such attribute or holds a non-String value under it.
	 */
	protected boolean hasMatchinXsrfToken(String token, HttpSession session) {
		return ((session != null) && (token != null)
				&& Objects.equals(token, session.getAttribute(PublicUserEditing.XSRF_TOKEN_SESSION_KEY)));
	}

	protected JiraAuthenticationContext getAuthContext() {
		return this.authContext;
	}

	@Autowired
	protected void setAuthContext(JiraAuthenticationContext authContext) {
		this.authContext = authContext;
	}

	protected ISnotifyAppProperties getAppProps() {
		return this.appProps;
	}

	@Autowired
	public void setAppProps(ISnotifyAppProperties appProps) {
		this.appProps = appProps;
	}

	protected ISnotifyUserProperties getUserProps() {
		return this.userProps;
	}

	@Autowired
	public void setUserProps(ISnotifyUserProperties userProps) {
		this.userProps = userProps;
	}

	protected Logger getLog() {
		return this.log;
	}

	protected I18nHelper getI18n() {
		// The helper is built on the first call and reused for the life of this instance, so later
		// calls keep the locale that was current at that first call.
		if (this.i18n == null) {
			this.i18n = ComponentAccessor.getI18nHelperFactory().getInstance(this.getAuthContext().getLocale());
		}
		return this.i18n;
	}
}
