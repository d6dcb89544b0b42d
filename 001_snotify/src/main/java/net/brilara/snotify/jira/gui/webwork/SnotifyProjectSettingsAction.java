package net.brilara.snotify.jira.gui.webwork;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyProjectProperties;
import net.brilara.snotify.atlassian.gui.keysource.verification.VerificationStatusBuilder;
import net.brilara.snotify.atlassian.gui.keysource.verification.VerificationStatusDisplay;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class defines the action for project settings of the Snotify
 * handling in Atlassian JIRA. This includes whether encryption is enabled
 * for the selected project.
 */
public class SnotifyProjectSettingsAction extends SnotifyAdminSettingsAction {

	/** Serial version UID */
	private static final long serialVersionUID = -4080774429537935438L;

	/** The name of the check box that defines whether encryption is enabled */
	private static final String ENCRYPTION_ENABLED_PARAM = "encryptionEnabled";

	/** The object managing project property handling */
	private ISnotifyProjectProperties projectProps;

	/** An error message that should be shown during display */
	private String errorMessage;

	/**
	 * Action called when the settings display should be shown.
	 * 
	 * @return the result of the dispatching
	 */
	@SupportedMethods(RequestMethod.GET)
	public String doInput() {
		return INPUT;
	}

	/**
	 * Action called when settings should be saved.
	 * 
	 * @return INPUT, after updating the settings
	 */
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.POST)
	public String doSubmit() {
		// An unchecked box sends no parameter. parseBoolean(null) is false, so unchecking disables
		// encryption. Only "true", in any case, enables it.
		final boolean encryptionEnabled =
			Boolean.parseBoolean(getHttpRequest().getParameter(ENCRYPTION_ENABLED_PARAM));
		final String projectKey = getProjectKey();
		getProjectProps().setBoolean(EProperty.PROJECT_ENABLE_ENCRYPTION, encryptionEnabled, projectKey);

		// Read the value back to detect whether it was actually stored
		// A missing value reads as the opposite of the request.
		final boolean actualEncryptionEnabled =
			getProjectProps().getBoolean(EProperty.PROJECT_ENABLE_ENCRYPTION, !encryptionEnabled, projectKey);
		// On a mismatch the error is rendered and the updated notice is not shown.
		if (encryptionEnabled != actualEncryptionEnabled) {
			final VerificationStatusBuilder builder = new VerificationStatusBuilder(getSnotifyI18n());
			builder.error();
			builder.title("snotify-tweak-webwork.input.projectLeadErrorTitle");
			builder.message("snotify-tweak-webwork.input.projectLeadErrorMessage");
			errorMessage = VerificationStatusDisplay.getHtml(builder.build());
		} else {
			setShowUpdated(true);
		}
		return INPUT;
	}

	public boolean isEncryptionEnabled() {
		// A project without its own value uses the global default project encryption state.
		final boolean defaultEncryption = getAppProps().getBoolean(EProperty.DEFAULT_PROJECT_ENCRYPTION_STATE);
		final boolean encryptionEnabled =
			getProjectProps().getBoolean(EProperty.PROJECT_ENABLE_ENCRYPTION, defaultEncryption, getSelectedProject().getKey());
		return encryptionEnabled;
	}

	public boolean isProjectSpecificEncryptionAllowed() {
		return getAppProps().getBoolean(EProperty.ENABLE_PROJECT_SPECIFIC_ENCRYPTION);
	}

	@HtmlSafe
	public String getErrorMessage() {
		// Never returns null, so the template can print the value directly.
		return errorMessage == null ? "" : errorMessage;
	}

	/**
	 * Getter for the key of the project displayed.
	 * 
	 * @return The key of the project
	 */
	public String getProjectKey() {
		// The key comes from the selected project, so saving and display always refer to the same
		// project.
		return getSelectedProject().getKey();
	}

	public ISnotifyProjectProperties getProjectProps() {
		return projectProps;
	}

	@Autowired
	public void setProjectProps(final ISnotifyProjectProperties projectProps) {
		this.projectProps = projectProps;
	}
}
