package net.brilara.snotify.jira.gui.webwork;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.common.enums.EEncryptionTypePriority;
import net.brilara.snotify.atlassian.common.properties.ASnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyProjectProperties;
import net.brilara.snotify.atlassian.gui.keysource.verification.VerificationStatus;
import net.brilara.snotify.atlassian.gui.keysource.verification.VerificationStatusDisplay;
import net.brilara.snotify.atlassian.gui.keysource.verification.pgp.PgpPrivateKeyStoreVerification;
import net.brilara.snotify.atlassian.gui.keysource.verification.smime.SmimeKeyStoreVerification;
import net.brilara.snotify.atlassian.gui.templates.handler.IValueHandler;
import net.brilara.snotify.atlassian.gui.templates.handler.IValueHandlerProvider;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.InputHandler;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.PasswordHandler;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.provider.ValueHandlerContainer;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The class defining the action for the key store settings of the Snotify
 * plugin of Atlassian JIRA.
 */
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class SnotifyPrivateKeystoreSettingsAction extends SnotifyAdminSettingsAction implements IValueHandlerProvider {

	/** Serial version UID */
	private static final long serialVersionUID = 2874223267868307983L;

	/** The identifier for the private S/MIME keystore location text box */
	private static final String SMIME_PRIVATE_KEYSTORE_LOCATION_ID = "smimePrivateKeystoreLocation";

	/** The identifier for the private S/MIME keystore password text box */
	private static final String SMIME_PRIVATE_KEYSTORE_PASSWORD_ID = "smimePrivateKeystorePassword";

	/** The identifier for the private PGP keystore location text box */
	private static final String PGP_PRIVATE_KEYSTORE_LOCATION_ID = "pgpPrivateKeystoreLocation";

	/** The identifier for the private PGP key password text box */
	private static final String PGP_PRIVATE_KEY_PASSWORD_ID = "pgpPrivateKeyPassword";

	/** Name of the input parameter defining the active tab name */
	private static final String ACTIVE_TAB_PARAM = "activeTab";

	/** Name of the input parameter containing the email that should be verified */
	private static final String VERIFICATION_EMAIL_PARAM = "verificationEmail";

	/** Name of the verify keystore button */
	private static final String VERIFY_BUTTON_PARAM = "Verify settings";

	/** Name of the clear cache button */
	private static final String CLEAR_CACHE_BUTTON_PARAM = "Clear Cache";

	/** Name of the submit keystore button */
	private static final String SUBMIT_BUTTON_PARAM = "Update";

	/** The object managing project property handling */
	private ISnotifyProjectProperties projectProps;

	/** Handler that display and store values */
	private ValueHandlerContainer valueContainer;

	/** The email that should be used for verification purposes */
	private String verificationEmail;

	/** The message that should be displayed when verifying */
	private String verifyMessage;

	/** True if keys should be expired after this action */
	private boolean expireKeys;

	/** Type priority used for encryption */
	private EEncryptionTypePriority typePriority;

	/** The type of the tab that was selected when last submitting data */
	private ECryptographyType lastSubmit;

	/** The list of the email addresses handled for encryption */
	private List<String> emails;

	/**
	 * Action called when the settings display should be shown.
	 * 
	 * @return the result of the dispatching
	 */
	@SupportedMethods(RequestMethod.GET)
	public String doInput() {
		webSudoProceed(() -> {
			createValueHandlers();
			valueContainer.read();
		});
		return INPUT;
	}

	/**
	 * Action called when settings should be saved.
	 * 
	 * @return the result of the dispatching
	 */
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.POST)
	public String doSubmit() {
		final HttpServletRequest request = getHttpRequest();
		if (!"POST".equals(request.getMethod())) {
			getLog().debug(
				"Access to submit method redirected to input method, as request method wasn't 'POST'. Used method: "
					+ request.getMethod());
			return doInput();
		}

		// Every branch runs receive() first, so verification sees the submitted values, not the
		// stored ones.
		webSudoForbidden(() -> {
			createValueHandlers();
			valueContainer.receive(request);
			// A missing or unknown tab name falls back to S/MIME. This also decides which tab is
			// shown after the submit.
			lastSubmit = getSelectedTab(request.getParameter(ACTIVE_TAB_PARAM));
			verificationEmail = request.getParameter(VERIFICATION_EMAIL_PARAM);
			// A non-blank verification address replaces the computed email list. Because emails is
			// then non-null, getEmails() skips the mail server and project addresses.
			if (!StringUtils.isBlank(verificationEmail)) {
				emails = Collections.singletonList(verificationEmail);
			}
			// The private key expiry timestamp is set on every submit, whichever button was
			// pressed. The Clear Cache branch only turns on the info message.
			clearCache();

			// Button names are checked in this order. If several are present, Update wins over
			// Verify, and Verify wins over Clear Cache.
			if (request.getParameter(SUBMIT_BUTTON_PARAM) != null) {
				storeSettings();
			} else if (request.getParameter(VERIFY_BUTTON_PARAM) != null) {
				verifySettings(valueContainer);
			} else if (request.getParameter(CLEAR_CACHE_BUTTON_PARAM) != null) {
				expireKeys = true;
			} else {
				getLog().error("Unknown submit option used.");
			}
		});
		return INPUT;
	}

	/**
	 * Create the value handlers for the visible input fields and set their state.
	 */
	private void createValueHandlers() {
		if (valueContainer != null) {
			// Handlers were already created
			return;
		}

		valueContainer = new ValueHandlerContainer();

		valueContainer.add(new InputHandler(SMIME_PRIVATE_KEYSTORE_LOCATION_ID, getAppProps(), EProperty.PRIVATE_SMIME_KEYSTORE_LOCATION));
		valueContainer.add(new PasswordHandler(SMIME_PRIVATE_KEYSTORE_PASSWORD_ID, (ASnotifyAppProperties) getAppProps(),
			EProperty.PRIVATE_SMIME_KEY_PASSWORD));
		valueContainer.add(new InputHandler(PGP_PRIVATE_KEYSTORE_LOCATION_ID, getAppProps(), EProperty.PRIVATE_PGP_KEYSTORE_LOCATION));
		valueContainer.add(new PasswordHandler(PGP_PRIVATE_KEY_PASSWORD_ID, (ASnotifyAppProperties) getAppProps(),
			EProperty.PRIVATE_PGP_KEY_PASSWORD));
	}

	/**
	 * Save the current setting to the application properties.
	 */
	private void storeSettings() {
		// Values are stored and then read back. The page then shows the persisted state instead of
		// the raw input.
		valueContainer.store();
		// Update view to contain updated values (especially for password fields)
		valueContainer.read();
		setShowUpdated(true);
	}

	/**
	 * Verify the set key store settings and display their validation status.
	 * 
	 * @param provider The provider for the input values
	 */
	private void verifySettings(final IValueHandlerProvider provider) {
		final List<VerificationStatus> statusList = new ArrayList<>();

		final String smimePrivateKeystoreLocation = (String) provider.getValue(SMIME_PRIVATE_KEYSTORE_LOCATION_ID);
		// A store with a blank location is not verified at all and adds no status entry.
		if (StringUtils.isNotBlank(smimePrivateKeystoreLocation)) {
			char[] smimePrivateKeystorePassword =
				(char[]) provider.getValue(SMIME_PRIVATE_KEYSTORE_PASSWORD_ID);
			smimePrivateKeystorePassword = (char[]) provider.getValue(SMIME_PRIVATE_KEYSTORE_PASSWORD_ID);
			statusList.addAll(verifySmimePrivateKeystore(smimePrivateKeystoreLocation, smimePrivateKeystorePassword));
			// The password array is cleared once verification has returned.
			SecurityUtil.clearPassword(smimePrivateKeystorePassword);
		}

		final String pgpPrivateKeystoreLocation = (String) provider.getValue(PGP_PRIVATE_KEYSTORE_LOCATION_ID);
		if (StringUtils.isNotBlank(pgpPrivateKeystoreLocation)) {
			final char[] pgpPrivateKeyPassword =
				(char[]) provider.getValue(PGP_PRIVATE_KEY_PASSWORD_ID);
			// The PGP password array is cleared after use, as in the S/MIME branch.
			statusList.addAll(verifyPgpPrivateKeystore(pgpPrivateKeystoreLocation, pgpPrivateKeyPassword));
			SecurityUtil.clearPassword(pgpPrivateKeyPassword);
		}

		// Each status is assumed to take about 512 characters, so 3 statuses reserve 1536. With no
		// statuses the message becomes "", which is still non-null.
		final StringBuilder builder = new StringBuilder(512 * statusList.size());
		for (final VerificationStatus status : statusList) {
			builder.append(VerificationStatusDisplay.getHtml(status));
		}
		verifyMessage = builder.toString();
	}

	/**
	 * Verify the given S/MIME keystore.
	 * 
	 * @param smimePrivateKeystoreLocation The location of the S/MIME keystore
	 * @param smimePrivateKeystorePassword The password for the S/MIME keystore
	 * @return the verification status list
	 */
	private List<VerificationStatus> verifySmimePrivateKeystore(final String smimePrivateKeystoreLocation,
		final char[] smimePrivateKeystorePassword) {
		getLog().info("Verifying S/MIME private key store at location: {}", smimePrivateKeystoreLocation);
		final ISnotifyI18n i18n = getSnotifyI18n();
		final SmimeKeyStoreVerification verification =
			new SmimeKeyStoreVerification(smimePrivateKeystoreLocation, "PKCS12", i18n);
		verification.getEmails().addAll(getEmails());
		verification.setEnablePrivateKeyCheck(true);
		verification.setKeyStorePassword(smimePrivateKeystorePassword);
		// The same password is used both to open the keystore and to unlock its private key.
		verification.setKeyPassword(smimePrivateKeystorePassword);
		return verification.verify();
	}

	/**
	 * Verify the given PGP private keystore.
	 * 
	 * @param pgpPrivateKeystoreLocation The location of the PGP keystore
	 * @param pgpPrivateKeyPassword The password for the PGP keystore
	 * @return the verification status list
	 */
	private List<VerificationStatus> verifyPgpPrivateKeystore(final String pgpPrivateKeystoreLocation,
		final char[] pgpPrivateKeyPassword) {
		getLog().info("Verifying PGP private key store at location: {}", pgpPrivateKeystoreLocation);
		final ISnotifyI18n i18n = getSnotifyI18n();
		final PgpPrivateKeyStoreVerification verification =
			new PgpPrivateKeyStoreVerification(pgpPrivateKeystoreLocation, i18n);
		verification.getEmails().addAll(getEmails());
		verification.setPassword(pgpPrivateKeyPassword);
		return verification.verify();
	}

	/**
	 * Expire the caches containing private keys.
	 */
	private void clearCache() {
		// The current time in milliseconds is recorded as the point at which private keys expire.
		getAppProps().setLong(EProperty.EXPIRE_KEYS_PRIVATE_TIMESTAMP, System.currentTimeMillis());
	}

	/**
	 * Get the type priority to use when encrypting e-mails.
	 * 
	 * @return the type priority
	 */
	private EEncryptionTypePriority getTypePriority() {
		// The priority is read once per action instance and reused by both tab checks.
		if (typePriority == null) {
			typePriority = getAppProps().getEnum(EProperty.ENCRYPTION_TYPE_PRIORITY, EEncryptionTypePriority.class);
		}
		return typePriority;
	}

	/**
	 * Get the list of e-mails that should be used when verifying the key stores.
	 * 
	 * @return the list of emails
	 */
	private List<String> getEmails() {
		// The list is built once and cached. The mail server address comes first, followed by
		// project addresses only when project-specific encryption is enabled.
		if (emails == null) {
			emails = new ArrayList<>();

			final String email = getMailServerEmail();
			if (email != null) {
				emails.add(email);
			}
			if (getAppProps().getBoolean(EProperty.ENABLE_PROJECT_SPECIFIC_ENCRYPTION)) {
				emails.addAll(getProjectEmails());
			}
		}
		return emails;
	}

	/**
	 * Get the e-mail address configured for the mail server.
	 *
	 * @return the default email address used for sending emails from JIRA
	 */
	private String getMailServerEmail() {
		final SMTPMailServer mailServer =
			ComponentAccessor.getMailServerManager().getDefaultSMTPMailServer();
		// With no default SMTP server, no sender address is added to the list.
		if (mailServer != null) {
			final String mailServerEmail = mailServer.getDefaultFrom();
			getLog().debug("Mail addressed used by default mail server: <{}>", mailServerEmail);
			return mailServerEmail;
		}
		getLog().debug("No outgoing mail server registered. Could not determine sending address.");
		return null;
	}

	/**
	 * Get the list of emails configured to make use of project specific encryption.
	 * 
	 * @return the list of project emails
	 */
	private List<String> getProjectEmails() {
		final boolean defaultProjectEncryption = getAppProps().getBoolean(EProperty.DEFAULT_PROJECT_ENCRYPTION_STATE);
		final List<String> projectEmails = new ArrayList<>();
		for (final Project project : ComponentAccessor.getProjectManager().getProjects()) {
			final String projectKey = project.getKey();
			// Projects without their own setting fall back to the global default project
			// encryption state.
			if (getProjectProps().getBoolean(EProperty.PROJECT_ENABLE_ENCRYPTION, defaultProjectEncryption, projectKey)) {
				final String email = project.getEmail();
				getLog().debug("Email used for project {}: <{}>", projectKey, email);
				// A project with encryption on but no email is logged and skipped.
				if (email != null) {
					projectEmails.add(email);
				}
			}
		}
		return projectEmails;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T extends IValueHandler<?>> T getValueHandler(final String id) {
		if (valueContainer == null) {
			return null;
		}
		return valueContainer.getValueHandler(id);
	}

	/**
	 * Check if S/MIME is currently selected.
	 * 
	 * @return true, if S/MIME settings have to be shown
	 */
	public boolean isSmimeSelected() {
		// lastSubmit is only set by doSubmit(). On a plain GET it is null, so the configured type
		// priority decides.
		if (lastSubmit == ECryptographyType.SMIME) {
			// The last submit was used for S/MIME -> S/MIME is selected
			return true;
		}
		if (lastSubmit == ECryptographyType.PGP) {
			// The last submit was used for PGP -> S/MIME is not selected
			return false;
		}
		// Nothing submitted yet, use the default
		switch (getTypePriority()) {
			case SMIME_ONLY:
			case SMIME_PREFERRED:
				// Either S/MIME or none is selected -> S/MIME preferred
				return true;
			case PGP_ONLY:
			case PGP_PREFERRED:
				// Either PGP or none is selected -> not S/MIME preferred
				return false;
			// Any other priority value makes both this method and isPgpSelected() return false.
			// getActiveTab() then falls back to S/MIME.
			default:
				getLog().error("Type priority not yet implemented: {}", getTypePriority());
				return false;
		}
	}

	/**
	 * Check if PGP is currently selected.
	 * 
	 * @return true, if PGP settings have to be shown
	 */
	public boolean isPgpSelected() {
		if (lastSubmit == ECryptographyType.PGP) {
			// The last submit was used for PGP -> PGP is selected
			return true;
		}
		if (lastSubmit == ECryptographyType.SMIME) {
			// The last submit was used for S/MIME -> PGP is not selected
			return false;
		}
		// Nothing submitted yet, use the default
		switch (getTypePriority()) {
			case SMIME_ONLY:
			case SMIME_PREFERRED:
				// Either S/MIME or none is selected -> not PGP preferred
				return false;
			case PGP_ONLY:
			case PGP_PREFERRED:
				// Either PGP or none is selected -> PGP preferred
				return true;
			default:
				getLog().error("Type priority not yet implemented: {}", getTypePriority());
				return false;
		}
	}

	/**
	 * Get the name of the tab that must be active when presenting the GUI.
	 * 
	 * @return the active tab
	 */
	public String getActiveTab() {
		// S/MIME is checked first. When neither check matches, S/MIME is used anyway.
		if (isSmimeSelected()) {
			return ECryptographyType.SMIME.name();
		} else if (isPgpSelected()) {
			return ECryptographyType.PGP.name();
		}
		getLog().warn("Unknown tab selected. Defaulting to S/MIME tab.");
		return ECryptographyType.SMIME.name();
	}

	/**
	 * Get the value of a tab after check validity.
	 * 
	 * @param tab The name of the tab that was extracted
	 * @return the given tab value, unless it's unknown. In that case the default S/MIME is returned
	 */
	private ECryptographyType getSelectedTab(final String tab) {
		try {
			return ECryptographyType.valueOf(tab);
		} catch (final Exception e) {
			getLog().warn("Unknown tab \"" + tab + "\" encountered. Defaulting to S/MIME tab. Error message: " + e.getMessage(), e);
			return ECryptographyType.SMIME;
		}
	}

	public boolean isShowExpireCacheInfo() {
		return expireKeys;
	}

	public boolean isShowLeavingPageWarning() {
		// The warning is shown once verification has run, even if it produced an empty message.
		return verifyMessage != null;
	}

	@HtmlSafe
	public String getVerificationMessage() {
		// Never returns null, so the template can print the value directly.
		return verifyMessage == null ? StringUtils.EMPTY : verifyMessage;
	}

	public String getVerificationEmail() {
		// An empty string is returned before any submit and when no verification address was
		// entered.
		return verificationEmail == null ? StringUtils.EMPTY : verificationEmail;
	}

	public ISnotifyProjectProperties getProjectProps() {
		return projectProps;
	}

	@Autowired
	public void setProjectProps(final ISnotifyProjectProperties projectProps) {
		this.projectProps = projectProps;
	}
}
