package net.brilara.snotify.jira.gui.webwork;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;

import jakarta.servlet.http.HttpServletRequest;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.gui.templates.handler.IValueHandler;
import net.brilara.snotify.atlassian.gui.templates.handler.IValueHandlerProvider;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.CheckBoxHandler;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.EnumHandler;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.provider.ValueHandlerContainer;

import org.apache.commons.lang3.StringUtils;

/**
 * This class defines the action for general settings of the Snotify
 * handling in Atlassian JIRA. This includes what kind of actions are
 * done under certain conditions, etc.
 */
public class SnotifyGlobalSettingsAction extends SnotifyAdminSettingsAction implements IValueHandlerProvider {

	/** Serial version UID */
	private static final long serialVersionUID = -8181173189989737061L;

	/** Name of the input parameter defining the user group for whitelist users */
	private static final String WHITELIST_USER_GROUP_PARAM = "groupName";

	/** The identifier for the encryption failure select box */
	private static final String ENCRYPTION_FAILURE_ID = "encryptionFailure";

	/** The identifier for the encryption type priority select box */
	private static final String ENCRYPTION_TYPE_PRIORITY_ID = "encryptionTypePriority";

	/** The identifier for the project specific encryption check box */
	private static final String PROJECT_SPECIFIC_ENCRYPTION_ID = "projectSpecificEncryption";

	/** The identifier for the default project specific encryption check box */
	private static final String DEFAULT_PROJECT_ENCRYPTION_ID = "defaultProjectEncryption";

	/** The identifier for the ambiguous project specific encryption check box */
	private static final String AMBIGUOUS_PROJECT_ENCRYPTION_ID = "ambiguousProjectEncryption";

	/** The identifier for the no project specific encryption check box */
	private static final String NO_PROJECT_ENCRYPTION_ID = "noProjectEncryption";

	/** The identifier for the signing check box */
	private static final String SIGNING_ENABLED_ID = "signingEnabled";

	/** The identifier for the opaque signing check box */
	private static final String SIGNING_SMIME_OPAQUE_ID = "signingSmimeOpaque";

	/** The identifier for the remove signature check box */
	private static final String REMOVE_SIGNATURE_ID = "removeSignature";

	/** The identifier for the subject replacement check box */
	private static final String SUBJECT_REPLACEMENT_ID = "subjectReplacement";

	/** The identifier for the keep issue key in subject replacement check box */
	private static final String SUBJECT_REPLACEMENT_KEEP_ID_ID = "subjectReplacementKeepId";

	/** The identifier for the report shows link check box */
	private static final String REPORT_SHOWS_LINK_ID = "reportShowsLink";

	/** The identifier for the decorate received mails check box */
	private static final String DECORATE_RECEIVED_MAILS_ID = "decorateReceivedMails";

	/** The identifier for the allow password reset mail check box */
	private static final String ALLOW_PASSWORD_RESET_MAIL_ID = "allowPasswordResetMail";

	/** Handler that display and store values */
	private ValueHandlerContainer valueContainer;

	/** The name of the whitelist user group */
	private String whitelistUserGroup;

	/**
	 * Action called when the settings display should be shown.
	 * 
	 * @return the result of the dispatching
	 */
	@SupportedMethods(RequestMethod.GET)
	public String doInput() {
		// Handlers must exist before read(), so creation comes first inside the same block. Stored
		// values are loaded into the handlers, and the whitelist group is loaded for display.
		webSudoProceed(() -> {
			createValueHandlers();
			valueContainer.read();
			whitelistUserGroup = getAppProps().getString(EProperty.WHITELIST_USER_GROUP);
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
		// A request that is not POST is routed to doInput() and shows the settings page without
		// storing anything.
		if (!"POST".equals(request.getMethod())) {
			getLog().debug(
				"Access to submit method redirected to input method, as request method wasn't 'POST'. Used method: "
					+ request.getMethod());
			return doInput();
		}

		webSudoForbidden(() -> {
			// Handlers must exist before receive() and store(). Creation is skipped if they were
			// already built on this instance.
			createValueHandlers();
			valueContainer.receive(request);
			// store() runs after receive(), so the submitted form values are what gets persisted.
			valueContainer.store();

			whitelistUserGroup = request.getParameter(WHITELIST_USER_GROUP_PARAM);
			// An empty or missing group field is stored as null, not as an empty string. The field
			// getter still returns the raw request value, which may be empty.
			getAppProps().setString(EProperty.WHITELIST_USER_GROUP, StringUtils.isEmpty(whitelistUserGroup) ? null : whitelistUserGroup);
			setShowUpdated(true);
		});
		return INPUT;
	}

	/**
	 * Create the value handlers for the visible input fields and set their state.
	 */
	private void createValueHandlers() {
		// This guard makes the method idempotent, so doInput() and doSubmit() can both call it,
		// including when doSubmit() falls back to doInput().
		if (valueContainer != null) {
			// Handlers were already created
			return;
		}
		valueContainer = new ValueHandlerContainer();

		// Each id here is the form field the handler binds to its property. The same id is passed
		// to getValueHandler() by the page.
		valueContainer.add(new EnumHandler<>(ENCRYPTION_TYPE_PRIORITY_ID, getAppProps(), EProperty.ENCRYPTION_TYPE_PRIORITY));
		valueContainer.add(new EnumHandler<>(ENCRYPTION_FAILURE_ID, getAppProps(), EProperty.ENCRYPTION_FAILURE_BEHAVIOR));
		valueContainer.add(new CheckBoxHandler(PROJECT_SPECIFIC_ENCRYPTION_ID, getAppProps(), EProperty.ENABLE_PROJECT_SPECIFIC_ENCRYPTION));
		valueContainer.add(new CheckBoxHandler(DEFAULT_PROJECT_ENCRYPTION_ID, getAppProps(), EProperty.DEFAULT_PROJECT_ENCRYPTION_STATE));
		valueContainer.add(new CheckBoxHandler(AMBIGUOUS_PROJECT_ENCRYPTION_ID, getAppProps(), EProperty.AMBIGUOUS_PROJECT_ENCRYPTION_STATE));
		valueContainer.add(new CheckBoxHandler(NO_PROJECT_ENCRYPTION_ID, getAppProps(), EProperty.NO_PROJECT_ENCRYPTION_STATE));
		valueContainer.add(new CheckBoxHandler(SIGNING_ENABLED_ID, getAppProps(), EProperty.SIGNING_ENABLED));
		valueContainer.add(new CheckBoxHandler(SIGNING_SMIME_OPAQUE_ID, getAppProps(), EProperty.SIGNING_SMIME_OPAQUE));
		valueContainer.add(new CheckBoxHandler(REMOVE_SIGNATURE_ID, getAppProps(), EProperty.REMOVE_SIGNATURES));
		valueContainer.add(new CheckBoxHandler(SUBJECT_REPLACEMENT_ID, getAppProps(), EProperty.SUBJECT_PROTECTION));
		valueContainer.add(new CheckBoxHandler(SUBJECT_REPLACEMENT_KEEP_ID_ID, getAppProps(), EProperty.SUBJECT_PROTECTION_KEEP_ID));
		valueContainer.add(new CheckBoxHandler(DECORATE_RECEIVED_MAILS_ID, getAppProps(), EProperty.DECORATE_RECEIVED_MAILS));
		valueContainer.add(new CheckBoxHandler(REPORT_SHOWS_LINK_ID, getAppProps(), EProperty.REPORT_MESSAGE_SHOW_LINK));
		valueContainer.add(new CheckBoxHandler(ALLOW_PASSWORD_RESET_MAIL_ID, getAppProps(), EProperty.ALLOW_PASSWORD_RESET_MAIL));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T extends IValueHandler<?>> T getValueHandler(final String id) {
		// The page may ask for a handler before any handler was created. It then gets null rather
		// than an exception.
		if (valueContainer == null) {
			return null;
		}
		return valueContainer.getValueHandler(id);
	}

	/**
	 * Getter for the name of the group that whitelist users have to be a part of.
	 * 
	 * @return The name of the user group defining whitelist users
	 */
	public String getWhitelistUserGroup() {
		return whitelistUserGroup;
	}
}
