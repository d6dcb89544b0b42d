package net.brilara.snotify.jira.gui.webwork;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;

/**
 * This class defines the action that displays the installation guide.
 */
@SupportedMethods(RequestMethod.GET)
public class SnotifyInstallationGuideAction extends SnotifyAdminSettingsAction {

	/** Serial version UID */
	private static final long serialVersionUID = 3691231020885683266L;

	/**
	 * Action called when the installation guide should be shown.
	 * 
	 * @return SUCCESS
	 */
	public String doSuccess() {
		// Only rendering happens here. No settings are read or stored.
		return SUCCESS;
	}

	/**
	 * {@inheritDoc}
	 */
	public String doDefault() throws Exception {
		// The default action gives the same SUCCESS result as doSuccess().
		return doSuccess();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getGetStartedLink() {
		// We are at the installation guide, so don't show the link
		return null;
	}
}
