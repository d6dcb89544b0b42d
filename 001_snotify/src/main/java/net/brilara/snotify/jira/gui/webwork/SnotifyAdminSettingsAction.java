package net.brilara.snotify.jira.gui.webwork;

import com.atlassian.mail.MailFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;

import java.io.IOException;

import jakarta.servlet.http.HttpServletResponse;

import net.brilara.cryptography.version.NormalizedVersion;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.gui.templates.IAdminTemplate;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The Class SnotifyAdminSettingsAction.
 */
public class SnotifyAdminSettingsAction extends SnotifyWebAction implements IAdminTemplate {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 7688502538460790854L;

	/** The web sudo manager. */
	@ComponentImport
	private WebSudoManager webSudoManager;

	/**
	 * Set the web sudo manager.
	 *
	 * @param webSudoManager the new web sudo manager
	 */
	@Autowired
	public void setWebSudoManager(final WebSudoManager webSudoManager) {
		this.webSudoManager = webSudoManager;
	}

	/**
	 * Web sudo proceed.
	 *
	 * @param code the code to run if websudo timeout is not reached
	 */
	protected void webSudoProceed(final Runnable code) {
		// Without a websudo session, WebSudoManager sends its re-authentication response and the
		// code is not run.
		try {
			webSudo(code);
		} catch (final WebSudoSessionException e) {
			// enforce websudo protection
			webSudoManager.enforceWebSudoProtection(getHttpRequest(), getHttpResponse());
		}
	}

	/**
	 * Web sudo forbidden.
	 *
	 * @param code the code to run if websudo timeout is not reached
	 */
	protected void webSudoForbidden(final Runnable code) {
		// Unlike webSudoProceed, a missing websudo session is answered with HTTP 403 and no
		// re-authentication prompt.
		try {
			webSudo(code);
		} catch (final WebSudoSessionException e) {
			try {
				getHttpResponse().sendError(HttpServletResponse.SC_FORBIDDEN);
			} catch (final IOException ioException) {
				// The websudo message is logged together with the I/O failure from sending the
				// error.
				getLog().error(e.getMessage(), ioException);
			}
		}
	}

	/**
	 * Web sudo.
	 *
	 * @param code the code to run if websudo timeout is not reached
	 */
	private void webSudo(final Runnable code) throws WebSudoSessionException {
		// willExecuteWebSudoRequest throws before code runs when there is no valid websudo
		// session, so the code is never run without one.
		webSudoManager.willExecuteWebSudoRequest(getHttpRequest());
		code.run();
	}

	/**
	 * {@inheritDoc}
	 * @see net.brilara.snotify.atlassian.gui.templates.IAdminTemplate#getGetStartedLink()
	 */
	@Override
	public String getGetStartedLink() {
		final String baseUrl = getApplicationProperties().getString("jira.baseurl");
		return baseUrl + "/secure/admin/SnotifyInstallationGuideAction.jspa";
	}

	/**
	 * @see net.brilara.snotify.atlassian.gui.templates.IAdminTemplate#isMailerLibPresent()
	 */
	@Override
	public boolean isMailerLibPresent() {
		// The mailer library counts as present when its version property is set.
		return getMailerVersion() != null;
	}

	/**
	 * @see net.brilara.snotify.atlassian.gui.templates.IAdminTemplate#isMailServerPresent()
	 */
	@Override
	public boolean isMailServerPresent() {
		// False when no default SMTP mail server is configured.
		return MailFactory.getServerManager().getDefaultSMTPMailServer() != null;
	}

	/**
	 * Checks if is version match.
	 *
	 * @return true, if GUI and mailer library versions match
	 * @see net.brilara.snotify.atlassian.gui.templates.IAdminTemplate#isVersionMatch()
	 */
	@Override
	public boolean isVersionMatch() {
		// Outside dev mode the interface's default check applies. In dev mode the two versions are
		// compared as NormalizedVersion values.
		if (!getAppProps().getBoolean(EProperty.DEV_MODE)) {
			return IAdminTemplate.super.isVersionMatch();
		}

		final NormalizedVersion guiVersion = new NormalizedVersion(getGuiVersion());
		final NormalizedVersion mailerVersion = new NormalizedVersion(getMailerVersion());

		return guiVersion.equals(mailerVersion);
	}

	/**
	 * @see net.brilara.snotify.atlassian.gui.templates.IAdminTemplate#getGuiVersion()
	 */
	@Override
	public String getGuiVersion() {
		return getAppProps().getString(EProperty.GUI_VERSION);
	}

	/**
	 * @see net.brilara.snotify.atlassian.gui.templates.IAdminTemplate#getMailerVersion()
	 */
	@Override
	public String getMailerVersion() {
		return getAppProps().getString(EProperty.MAILER_VERSION);
	}

	/**
	 * @see net.brilara.snotify.atlassian.gui.templates.IAdminTemplate#isDisabled()
	 */
	@Override
	public boolean isDisabled() {
		return getAppProps().getBoolean(EProperty.DISABLE_SNOTIFY);
	}

	/**
	 * @see net.brilara.snotify.atlassian.gui.templates.IAdminTemplate#isFrozen()
	 */
	@Override
	public boolean isFrozen() {
		return getAppProps().getBoolean(EProperty.FREEZE_SNOTIFY);
	}


	/**
	 * Checks if lite mode is enabled.
	 *
	 * @return true, if lite mode is enabled
	 */
	public boolean isLiteMode() {
		return getAppProps().getBoolean(EProperty.LITE_MODE);
	}
}
