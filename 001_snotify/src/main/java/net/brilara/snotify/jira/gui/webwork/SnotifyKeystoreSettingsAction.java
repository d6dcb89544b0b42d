/*
 * Backs the Jira administration page for public key sources of both S/MIME and PGP. A GET request
 * loads the stored settings into form value handlers. A POST request reads the form back,
 * remembers the active tab and the verification address, and stamps a new key-expiry timestamp. It
 * then stores the settings, runs a verification, or only raises the cache-cleared notice.
 * Verification collects VerificationStatus lists per key source, ordered by KeySourceComperator
 * within S/MIME and then PGP, and joins their HTML into one message. Both request paths must call
 * createValueHandlers before the handlers are used, and the template getters read the state these
 * paths leave behind.
 */
package net.brilara.snotify.jira.gui.webwork;

import com.atlassian.application.api.Application;
import com.atlassian.application.api.ApplicationKey;
import com.atlassian.application.api.ApplicationManager;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import io.atlassian.fugue.Option;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.naming.ConfigurationException;

import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.loader.pgp.PgpGlobalDirectoryLoader;
import net.brilara.cryptography.key.loader.pgp.PgpKeyServerLoader;
import net.brilara.cryptography.key.loader.smime.SmimeLdapLoader;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.common.KeySourceComperator;
import net.brilara.snotify.atlassian.common.connector.AtlassianLdapConnector;
import net.brilara.snotify.atlassian.common.enums.EEncryptionTypePriority;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.gui.keysource.verification.EVerificationStatusType;
import net.brilara.snotify.atlassian.gui.keysource.verification.IKeySourceVerification;
import net.brilara.snotify.atlassian.gui.keysource.verification.UserKeySourceVerification;
import net.brilara.snotify.atlassian.gui.keysource.verification.VerificationStatus;
import net.brilara.snotify.atlassian.gui.keysource.verification.VerificationStatusDisplay;
import net.brilara.snotify.atlassian.gui.keysource.verification.pgp.PgpGlobalDirectoryVerification;
import net.brilara.snotify.atlassian.gui.keysource.verification.pgp.PgpKeyBoxVerification;
import net.brilara.snotify.atlassian.gui.keysource.verification.pgp.PgpKeyServerVerification;
import net.brilara.snotify.atlassian.gui.keysource.verification.pgp.PgpPublicKeyStoreVerification;
import net.brilara.snotify.atlassian.gui.keysource.verification.smime.SmimeKeyStoreVerification;
import net.brilara.snotify.atlassian.gui.keysource.verification.smime.SmimeLdapVerification;
import net.brilara.snotify.atlassian.gui.keysource.verification.smime.SmimeP7bVerification;
import net.brilara.snotify.atlassian.gui.templates.handler.IValueHandler;
import net.brilara.snotify.atlassian.gui.templates.handler.IValueHandlerProvider;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.CheckBoxHandler;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.InputHandler;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.RadioHandler;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.provider.ExternalLdapHandlerProvider;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.provider.ValueHandlerContainer;
import net.brilara.snotify.jira.common.JiraUser;
import net.brilara.snotify.jira.common.SnotifyUserProperties;

import org.apache.commons.lang3.StringUtils;

/**
 * Controller for the keystore settings page.
 *
 */
public class SnotifyKeystoreSettingsAction extends SnotifyAdminSettingsAction
		implements IValueHandlerProvider {
	/** Default serial version UID. */
	private static final long serialVersionUID = -3388392108289577833L;
	/**
	 * Form field IDs. Each one is both the handler ID registered in createValueHandlers and the
	 * key passed to getValue during verification, so renaming one changes both the stored-value
	 * binding and the lookup.
	 */
	private static final String SMIME_PUBLIC_KEYSTORE_LOCATION_ID = "smimePublicKeystoreLocation";
	private static final String SMIME_PUBLIC_KEYSTORE_TYPE_ID = "smimePublicKeystoreType";
	private static final String PGP_PUBLIC_KEYSTORE_LOCATION_ID = "pgpPublicKeystoreLocation";
	private static final String PGP_PUBLIC_KEYSTORE_TYPE_ID = "pgpPublicKeystoreType";
	private static final String PGP_PUBLIC_KEYSERVER_LOCATION_ID = "pgpPublicKeyserverLocation";
	private static final String ALLOW_PGP_PUBLIC_KEY_OVERWRITE_ID = "allowPublicPgpKeyOverwrite";
	private static final String ALLOW_JSD_PGP_PUBLIC_KEY_OVERWRITE_ID = "allowJsdPublicPgpKeyOverwrite";
	private static final String ALLOW_SMIME_CERTIFICATE_OVERWRITE_ID = "allowPublicSmimeCertOverwrite";
	private static final String ALLOW_JSD_SMIME_CERTIFICATE_OVERWRITE_ID = "allowJsdPublicSmimeCertOverwrite";
	private static final String EXTRACT_SMIME_CERTIFICATE_ID = "extractPublicSmimeCertFromEmail";
	private static final String EXTRACT_PGP_PUBLIC_KEY_ID = "extractPublicPgpKeyFromEmail";
	private static final String USE_SMIME_PUBLIC_USER_DIRECTORY_ID = "smimePublicUserDirectory";
	/**
	 * Request parameter names. For the three button constants only the presence of the parameter
	 * matters, not its value.
	 */
	private static final String VERIFICATION_VERIFICATION_EMAIL_PARAM = "verificationEmail";
	private static final String ACTIVE_TAB_PARAM = "activeTab";
	private static final String VERIFY_BUTTON_PARAM = "Verify settings";
	private static final String CLEAR_CACHE_BUTTON_PARAM = "Clear Cache";
	private static final String SUBMIT_BUTTON_PARAM = "Update";
	/**
	 * Stays null until createValueHandlers runs, as does ldapProvider; getValueHandler returns
	 * null in that state.
	 */
	private ValueHandlerContainer valueContainer;
	private ExternalLdapHandlerProvider ldapProvider;
	/**
	 * Null until a verification has run. Once set, even to an empty string, it turns on the
	 * leaving-page warning.
	 */
	private String verifyMessage;
	private boolean expireKeys;
	private String verificationEmail;
	private EEncryptionTypePriority typePriority;
	/**
	 * Null on GET, so the tab then comes from the configured type priority; on POST it holds the
	 * tab the form was submitted from.
	 */
	private ECryptographyType lastSubmit;
	/**
	 * Boolean rather than boolean so that null can mean the application lookup has not happened
	 * yet.
	 */
	private Boolean isJsdInstalled;

	/**
	 * Fills the handlers from stored properties and defaults the verification address to the
	 * logged-in user's email; both steps run inside webSudoProceed.
	 */
	@SupportedMethods(com.atlassian.jira.security.request.RequestMethod.GET)
	public String doInput() {
		webSudoProceed(() -> {
			createValueHandlers();
			valueContainer.read();
			ldapProvider.read();
			verificationEmail = getLoggedInUser().getEmailAddress();
		});
		return INPUT;
	}

	/**
	 * Handles every button on the form. The tab and verification address are captured before
	 * branching so that the page re-renders on the same tab whichever action ran.
	 */
	@RequiresXsrfCheck
	@SupportedMethods(com.atlassian.jira.security.request.RequestMethod.POST)
	public String doSubmit() {
		webSudoForbidden(() -> {
			HttpServletRequest request = getHttpRequest();
			createValueHandlers();
			valueContainer.receive(request);
			ldapProvider.receive(request);
			// A missing or unrecognised tab value falls back to S/MIME, because getSelectedTab
			// catches the exception thrown by valueOf.
			lastSubmit = getSelectedTab(request.getParameter(ACTIVE_TAB_PARAM));
			verificationEmail = request.getParameter(VERIFICATION_VERIFICATION_EMAIL_PARAM);
			// A blank or absent field falls back to the logged-in user's address, so the verifiers
			// always receive the admin's email in that case.
			if (StringUtils.isBlank(verificationEmail)) {
				verificationEmail = getLoggedInUser().getEmailAddress();
			}
			// Runs on every POST, before the button is examined, so Update and Verify also move
			// the key-expiry timestamp to the current time.
			clearCache();

			// Checked in this order, so if several button parameters arrive together, Update wins
			// over Verify, and Verify wins over Clear Cache.
			if (request.getParameter(SUBMIT_BUTTON_PARAM) != null) {
				storeSettings();
			} else if (request.getParameter(VERIFY_BUTTON_PARAM) != null) {
				verifySettings(valueContainer, ldapProvider);
			} else if (request.getParameter(CLEAR_CACHE_BUTTON_PARAM) != null) {
				// The expiry has already been stamped above, so this branch only switches on the
				// cache-cleared notice through isShowExpireCacheInfo.
				expireKeys = true;
			} else {
				// Nothing is stored or verified here, but the cache timestamp set above still
				// stands.
				getLog().error("Unknown submit option used.");
			}
		});
		return INPUT;
	}

	/**
	 * Idempotent: after the first call the existing container and LDAP provider are kept, so
	 * values received from the request are not replaced by fresh handlers.
	 */
	private void createValueHandlers() {
		if (valueContainer != null) {
			return;
		}

		valueContainer = new ValueHandlerContainer();

		// Each handler binds one form ID to one application property; the handler class (input,
		// radio or checkbox) decides how the value is read from the request and from storage.
		valueContainer.add(new InputHandler(SMIME_PUBLIC_KEYSTORE_LOCATION_ID, getAppProps(),
				EProperty.PUBLIC_KEYSTORE_SMIME_LOCATION));
		valueContainer.add(new RadioHandler(SMIME_PUBLIC_KEYSTORE_TYPE_ID, getAppProps(),
				EProperty.PUBLIC_KEYSTORE_SMIME_TYPE));
		valueContainer.add(new CheckBoxHandler(USE_SMIME_PUBLIC_USER_DIRECTORY_ID, getAppProps(),
				EProperty.USER_DIRECTORY_LDAP_QUERY_SMIME));
		valueContainer.add(new CheckBoxHandler(ALLOW_SMIME_CERTIFICATE_OVERWRITE_ID, getAppProps(),
				EProperty.ALLOW_SMIME_CERTIFICATE_OVERWRITE));
		valueContainer.add(new CheckBoxHandler(ALLOW_JSD_SMIME_CERTIFICATE_OVERWRITE_ID, getAppProps(),
				EProperty.ALLOW_JSD_SMIME_CERTIFICATE_OVERWRITE));
		valueContainer.add(new CheckBoxHandler(EXTRACT_SMIME_CERTIFICATE_ID, getAppProps(),
				EProperty.EXTRACT_CERTIFICATE_FROM_SIGNATURES));
		valueContainer.add(new InputHandler(PGP_PUBLIC_KEYSTORE_LOCATION_ID, getAppProps(),
				EProperty.PUBLIC_KEYSTORE_PGP_LOCATION));
		valueContainer.add(new RadioHandler(PGP_PUBLIC_KEYSTORE_TYPE_ID, getAppProps(),
				EProperty.PUBLIC_KEYSTORE_PGP_TYPE));
		valueContainer.add(new InputHandler(PGP_PUBLIC_KEYSERVER_LOCATION_ID, getAppProps(),
				EProperty.PUBLIC_KEYSERVER_PGP_LOCATION));
		valueContainer.add(new CheckBoxHandler(ALLOW_PGP_PUBLIC_KEY_OVERWRITE_ID, getAppProps(),
				EProperty.ALLOW_PGP_PUBLIC_KEY_OVERWRITE));
		valueContainer.add(new CheckBoxHandler(ALLOW_JSD_PGP_PUBLIC_KEY_OVERWRITE_ID, getAppProps(),
				EProperty.ALLOW_JSD_PGP_PUBLIC_KEY_OVERWRITE));
		valueContainer.add(new CheckBoxHandler(EXTRACT_PGP_PUBLIC_KEY_ID, getAppProps(),
				EProperty.EXTRACT_PUBLIC_KEY_FROM_SIGNATURES));

		// External LDAP settings live in their own provider, separate from the container, and
		// getValueHandler falls back to it when the container has no handler for an ID.
		ldapProvider = new ExternalLdapHandlerProvider(getAppProps());
	}

	/**
	 * Persists whatever the handlers received from the current request, then asks the page to show
	 * its "updated" notice.
	 */
	private void storeSettings() {
		valueContainer.store();
		ldapProvider.store();
		setShowUpdated(true);
	}

	/**
	 * Checks the values just received, not the stored ones, so an admin can test settings before
	 * pressing Update. The cache-cleared notice is turned off so that only the verification result
	 * shows.
	 */
	private void verifySettings(final IValueHandlerProvider provider, final ExternalLdapHandlerProvider ldapProvider) {
		expireKeys = false;
		List<VerificationStatus> statusList = new ArrayList<>();
		for (List<VerificationStatus> smimeStatus : createSmimeVerifications(provider, ldapProvider).values()) {
			statusList.addAll(smimeStatus);
		}
		for (List<VerificationStatus> smimeStatus : createPgpVerifications(provider).values()) {
			statusList.addAll(smimeStatus);
		}

		// The capacity estimate allows 512 characters per status, so three statuses reserve 1536
		// characters. With no configured sources the list is empty and verifyMessage becomes "",
		// which still shows the leaving-page warning.
		StringBuilder builder = new StringBuilder(512 * statusList.size());
		for (VerificationStatus status : statusList) {
			builder.append(VerificationStatusDisplay.getHtml(status));
		}
		verifyMessage = builder.toString();
	}

	/**
	 * Adds one map entry per enabled S/MIME source. The keystore is checked only when a location
	 * is filled in, external LDAP only when the provider reports itself valid, and the user
	 * directory and user uploads only when their checkboxes are set.
	 */
	private SortedMap<EKeySource, List<VerificationStatus>> createSmimeVerifications(
			final IValueHandlerProvider provider, final ExternalLdapHandlerProvider ldapProvider) {
		// The comparator fixes the order in which source results appear in the message, whatever
		// order they are inserted in here.
		TreeMap<EKeySource, List<VerificationStatus>> statusMap = new TreeMap<>(new KeySourceComperator());
		String smimeKeyStoreLocation = (String) provider.getValue(SMIME_PUBLIC_KEYSTORE_LOCATION_ID);
		if (StringUtils.isNotBlank(smimeKeyStoreLocation)) {
			String keyStoreType = (String) provider.getValue(SMIME_PUBLIC_KEYSTORE_TYPE_ID);
			statusMap.put(EKeySource.KEYSTORE, verifySmimePublicKeystore(smimeKeyStoreLocation, keyStoreType));
		}
		if (ldapProvider.isValid()) {
			statusMap.put(EKeySource.STANDARD_LDAP, verifySmimePublicLdap(ldapProvider));
		}
		if ((Boolean) provider.getValue(USE_SMIME_PUBLIC_USER_DIRECTORY_ID)) {
			statusMap.put(EKeySource.ATLASSIAN_DIRECTORY, verifySmimePublicUserDirectory());
		}
		if ((Boolean) provider.getValue(ALLOW_SMIME_CERTIFICATE_OVERWRITE_ID)) {
			statusMap.put(EKeySource.USER, verifySmimeUserUpload());
		}
		return statusMap;
	}

	/**
	 * Same scheme for PGP. The key server is included whenever its location text is non-blank,
	 * whether it turns out to be an LDAP URI or an HTTP-style address.
	 */
	private SortedMap<EKeySource, List<VerificationStatus>> createPgpVerifications(final IValueHandlerProvider provider) {
		TreeMap<EKeySource, List<VerificationStatus>> statusMap = new TreeMap<>(new KeySourceComperator());
		String pgpKeyStoreLocation = (String) provider.getValue(PGP_PUBLIC_KEYSTORE_LOCATION_ID);
		if (StringUtils.isNotBlank(pgpKeyStoreLocation)) {
			String keyStoreType = (String) provider.getValue(PGP_PUBLIC_KEYSTORE_TYPE_ID);
			statusMap.put(EKeySource.KEYSTORE, verifyPgpPublicKeystore(pgpKeyStoreLocation, keyStoreType));
		}
		String pgpKeyServerLocation = (String) provider.getValue(PGP_PUBLIC_KEYSERVER_LOCATION_ID);
		if (StringUtils.isNotBlank(pgpKeyServerLocation)) {
			statusMap.put(EKeySource.KEYSERVER, verifyPgpPublicKeyserver(pgpKeyServerLocation));
		}
		if ((Boolean) provider.getValue(ALLOW_PGP_PUBLIC_KEY_OVERWRITE_ID)) {
			statusMap.put(EKeySource.USER, verifyPgpUserUpload());
		}
		return statusMap;
	}

	/**
	 * Checks the S/MIME certificate the matching user uploaded. The user is resolved from the
	 * verification address by JiraUser::lookupUser, and keys are read from Jira user properties.
	 */
	private List<VerificationStatus> verifySmimeUserUpload() {
		getLog().info("Verifying S/MIME key upload for user.");
		ISnotifyUserProperties userProps = new SnotifyUserProperties(ComponentAccessor.getUserPropertyManager());
		UserKeySourceVerification verification = new UserKeySourceVerification(ECryptographyType.SMIME, userProps,
				getSnotifyI18n());
		verification.useEmail(getVerificationEmail(), JiraUser::lookupUser);
		return verification.verify();
	}

	/**
	 * Chooses a verifier by the radio value: "PKCS7" reads a P7B bundle and "BKS" opens a keystore
	 * of that type. Any other value gives a single ERROR status instead of throwing.
	 */
	private List<VerificationStatus> verifySmimePublicKeystore(final String smimePublicKeystoreLocation,
			final String smimePublicKeystoreType) {
		getLog().info("Verifying S/MIME public key store at location: {}", smimePublicKeystoreLocation);
		String email = getVerificationEmail();
		ISnotifyI18n i18n = getSnotifyI18n();

		switch (smimePublicKeystoreType) {
		case "PKCS7": {
			SmimeP7bVerification p7bVerification = new SmimeP7bVerification(smimePublicKeystoreLocation, i18n);
			// With a null address, no email is added, so the verifier runs without an address to
			// match.
			if (email != null) {
				p7bVerification.getEmails().add(email);
			}
			return p7bVerification.verify();
		}
		case "BKS": {
			SmimeKeyStoreVerification ksVerification = new SmimeKeyStoreVerification(smimePublicKeystoreLocation,
					smimePublicKeystoreType, i18n);
			if (email != null) {
				ksVerification.getEmails().add(email);
			}
			return ksVerification.verify();
		}
		default: {
			getLog().error("Unknown key store type encountered: {}", smimePublicKeystoreType);
			VerificationStatus status = new VerificationStatus();
			status.type = EVerificationStatusType.ERROR;
			status.title = i18n.getText(
					"snotify-keystore-settings-webwork.input.smime.public.keystore.verification.typeError.title");
			status.message = i18n.getText(
					"snotify-keystore-settings-webwork.input.smime.public.keystore.verification.typeError.message",
					smimePublicKeystoreType);
			return Collections.singletonList(status);
		}
		}
	}

	/**
	 * PGP counterpart of verifySmimeUserUpload; it uses the same user-property store and the same
	 * email-to-user lookup.
	 */
	private List<VerificationStatus> verifyPgpUserUpload() {
		getLog().info("Verifying PGP key upload for user.");
		ISnotifyUserProperties userProps = new SnotifyUserProperties(ComponentAccessor.getUserPropertyManager());
		UserKeySourceVerification verification = new UserKeySourceVerification(ECryptographyType.PGP, userProps,
				getSnotifyI18n());
		verification.useEmail(getVerificationEmail(), JiraUser::lookupUser);
		return verification.verify();
	}

	/**
	 * "KBX" selects the keybox verifier and "KEYRING" the public keyring verifier. Any other type
	 * yields one ERROR status built from the i18n keys below.
	 */
	private List<VerificationStatus> verifyPgpPublicKeystore(final String pgpPublicKeystoreLocation,
			final String pgpPublicKeystoreType) {
		getLog().info("Verifying PGP public key store at location: {}", pgpPublicKeystoreLocation);
		String email = getVerificationEmail();
		ISnotifyI18n i18n = getSnotifyI18n();

		switch (pgpPublicKeystoreType) {
		case "KBX": {
			PgpKeyBoxVerification kbxVerification = new PgpKeyBoxVerification(pgpPublicKeystoreLocation, i18n);
			kbxVerification.setEmail(email);
			return kbxVerification.verify();
		}
		case "KEYRING": {
			PgpPublicKeyStoreVerification keyringVerification = new PgpPublicKeyStoreVerification(
					pgpPublicKeystoreLocation, i18n);
			keyringVerification.setEmail(email);
			return keyringVerification.verify();
		}
		default: {
			getLog().error("Unknown key store type encountered: {}", pgpPublicKeystoreLocation);
			VerificationStatus status = new VerificationStatus();
			status.type = EVerificationStatusType.ERROR;
			status.title = i18n.getText(
					"snotify-keystore-settings-webwork.input.pgp.public.keystore.verification.typeError.title");
			status.message = i18n.getText(
					"snotify-keystore-settings-webwork.input.pgp.public.keystore.verification.typeError.message",
					pgpPublicKeystoreLocation);
			return Collections.singletonList(status);
		}
		}
	}

	/**
	 * An unparsable location yields one ERROR status without any network access. A parsable one is
	 * sent to an LDAP-based or a key-server-based verifier depending on its scheme.
	 */
	private List<VerificationStatus> verifyPgpPublicKeyserver(final String pgpPublicKeyserverLocation) {
		getLog().info("Verifying PGP public key server at location: {}", pgpPublicKeyserverLocation);
		String email = getVerificationEmail();
		ISnotifyI18n i18n = getSnotifyI18n();
		URI uri;
		try {
			uri = new URI(pgpPublicKeyserverLocation);
		} catch (URISyntaxException e) {
			getLog().debug("Given url was not valid: {}", pgpPublicKeyserverLocation);
			VerificationStatus status = new VerificationStatus();
			status.type = EVerificationStatusType.ERROR;
			status.title = i18n.getText(
					"snotify-keystore-settings-webwork.input.smime.public.keyserver.verification.invalidUrl.title");
			status.message = i18n.getText(
					"snotify-keystore-settings-webwork.input.smime.public.keyserver.verification.invalidUrl.message",
					pgpPublicKeyserverLocation);
			return Collections.singletonList(status);
		}

		final IKeySourceVerification verification;
		// Any scheme beginning with "ldap" takes this branch. For example, an ldaps URI with port
		// 636 gives port 636 and SSL on, while a plain ldap URI without a port passes
		// URI.getPort's -1 and SSL off.
		if (uri.getScheme() != null && uri.getScheme().startsWith("ldap")) {
			LdapConnector connector = new LdapConnector();
			connector.setHost(uri.getHost());
			connector.setPort(uri.getPort());
			connector.setSsl(uri.getScheme().equals("ldaps"));
			PgpGlobalDirectoryLoader loader = new PgpGlobalDirectoryLoader(connector);
			PgpGlobalDirectoryVerification pgdVerification = new PgpGlobalDirectoryVerification(loader, i18n);
			pgdVerification.setEmail(email);
			verification = pgdVerification;
		} else {
			PgpKeyServerLoader loader = new PgpKeyServerLoader(pgpPublicKeyserverLocation);
			verification = new PgpKeyServerVerification(loader, email, i18n);
		}
		return verification.verify();
	}

	/**
	 * Walks from the verification address to the user's Jira directory and queries that directory
	 * over LDAP. It stops with a single status at the first failure: an unknown user (WARNING), a
	 * missing directory (ERROR), a non-LDAP directory (WARNING) or a connector that cannot be
	 * built (ERROR).
	 */
	private List<VerificationStatus> verifySmimePublicUserDirectory() {
		getLog().info("Verifying user directory for S/MIME public certificates.");
		String email = getVerificationEmail();
		ISnotifyI18n i18n = getSnotifyI18n();

		JiraUser user = JiraUser.lookupUser(email);
		if (user == null) {
			getLog().debug("Could not find user with email <{}>.", email);
			VerificationStatus status = new VerificationStatus();
			status.type = EVerificationStatusType.WARNING;
			status.title = i18n.getText(
					"snotify-keystore-settings-webwork.input.smime.public.directory.verification.unknownUser.title");
			status.message = i18n.getText(
					"snotify-keystore-settings-webwork.input.smime.public.directory.verification.unknownUser.message",
					email);
			return Collections.singletonList(status);
		}
		// The directory ID and the directory-side user name are taken from the underlying user,
		// because the LDAP search must use the name the directory stores.
		long directoryId = user.getActualUser().getDirectoryId();
		String userName = user.getActualUser().getDirectoryUser().getName();

		final DirectoryManager manager = ComponentAccessor.getComponent(DirectoryManager.class);
		final Directory directory;
		try {
			directory = manager.findDirectoryById(directoryId);
		} catch (DirectoryNotFoundException e) {
			getLog().error("Could not find directory with ID " + directoryId + ". Error message: " + e.getMessage(), e);
			VerificationStatus status = new VerificationStatus();
			status.type = EVerificationStatusType.ERROR;
			status.title = i18n.getText(
					"snotify-keystore-settings-webwork.input.smime.public.directory.verification.dirNotFound.title");
			status.message = i18n.getText(
					"snotify-keystore-settings-webwork.input.smime.public.directory.verification.dirNotFound.message",
					directoryId, e.getMessage());
			return Collections.singletonList(status);
		}
		if (!AtlassianLdapConnector.isConnector(directory)) {
			getLog().debug("Directory {} is probably not an LDAP directory.", directory.getName());
			VerificationStatus status = new VerificationStatus();
			status.type = EVerificationStatusType.WARNING;
			status.title = i18n.getText(
					"snotify-keystore-settings-webwork.input.smime.public.directory.verification.dirNotLdap.title");
			status.message = i18n.getText(
					"snotify-keystore-settings-webwork.input.smime.public.directory.verification.dirNotLdap.message",
					directory.getName(), userName);
			return Collections.singletonList(status);
		}

		final AtlassianLdapConnector connector;
		try {
			connector = AtlassianLdapConnector.createConnector(directory);
		} catch (ConfigurationException e) {
			getLog().error("Could not create an LDAP connection from directory " + directory.getName()
					+ ". Error message: " + e.getMessage());
			VerificationStatus status = new VerificationStatus();
			status.type = EVerificationStatusType.ERROR;
			status.title = i18n.getText(
					"snotify-keystore-settings-webwork.input.smime.public.directory.verification.dirError.title");
			status.message = i18n.getText(
					"snotify-keystore-settings-webwork.input.smime.public.directory.verification.dirError.message",
					e.getMessage());
			return Collections.singletonList(status);
		}
		// The trust check stays disabled only if the directory connector already disabled it and
		// the insecure tweak property is also true; either one being false turns the check back
		// on.
		connector.setDisableTrustCheck(connector.isDisableTrustCheck()
				&& getAppProps().getBoolean(EProperty.TWEAK_USER_DIRECTORY_INSECURE));

		SmimeLdapLoader loader = new SmimeLdapLoader(connector);
		loader.setKeySource(EKeySource.ATLASSIAN_DIRECTORY);
		loader.setExpectP7b(getAppProps().getBoolean(EProperty.TWEAK_EXPECT_P7B_IN_LDAP));
		// The user name is escaped before it goes into the filter. For example, the name a*b
		// becomes (key=a\2ab), where key is the connector's user name attribute, so the asterisk
		// cannot act as a wildcard.
		String userFilter = "(" + connector.getUserNameKey() + "=" + escapeLdapFilterValue(userName) + ")";
		SmimeLdapVerification verification = new SmimeLdapVerification(loader, userFilter, i18n);
		// Uses the address stored on the Jira user, not the typed one. Finding no LDAP entry
		// counts as an ERROR here, because the user is known to belong to this directory.
		verification.setEmail(user.getEmail());
		verification.setUserNotFoundStatus(EVerificationStatusType.ERROR);
		return verification.verify();
	}

	/**
	 * Verifies the external LDAP settings as entered in the form. Any connector build error is
	 * reported as one ERROR status carrying the exception message.
	 */
	private List<VerificationStatus> verifySmimePublicLdap(final ExternalLdapHandlerProvider ldapProvider) {
		getLog().info("Verifying LDAP configuration for S/MIME public certificates.");
		ISnotifyI18n i18n = getSnotifyI18n();

		final LdapConnector connector;
		try {
			connector = ldapProvider.buildConnector();
		} catch (ConfigurationException e) {
			getLog().error("Could not create an external LDAP connection. Error message: " + e.getMessage());
			VerificationStatus status = new VerificationStatus();
			status.type = EVerificationStatusType.ERROR;
			status.title = i18n.getText(
					"snotify-keystore-settings-webwork.input.smime.public.ldap.verification.inputError.title");
			status.message = i18n.getText(
					"snotify-keystore-settings-webwork.input.smime.public.ldap.verification.inputError.message",
					e.getMessage());
			return Collections.singletonList(status);
		}
		// Unlike the user-directory path, trust checking here depends only on the external-LDAP
		// tweak property.
		connector.setDisableTrustCheck(getAppProps().getBoolean(EProperty.TWEAK_EXTERNAL_LDAP_INSECURE));
		String mailAttr = (String) ldapProvider.getValue("smimePublicLdapMailAttr");
		SmimeLdapLoader loader = new SmimeLdapLoader(connector);
		// The referral environment is set only when the tweak property exists, so otherwise the
		// loader keeps its default referral behaviour.
		if (getAppProps().hasKey(EProperty.TWEAK_LDAP_CONTEXT_REFERRAL)) {
			loader.setEnvironment(Collections.singletonMap(javax.naming.Context.REFERRAL,
					getAppProps().getString(EProperty.TWEAK_LDAP_CONTEXT_REFERRAL)));
		}
		String email = getVerificationEmail();
		// Searches by the configured mail attribute. For example, with attribute mail and address
		// a(b)@x the filter is (mail=a\28b\29@x).
		String userFilter = "(" + mailAttr + "=" + escapeLdapFilterValue(email) + ")";
		SmimeLdapVerification verification = new SmimeLdapVerification(loader, userFilter, getSnotifyI18n());
		verification.setEmail(email);
		return verification.verify();
	}

	/**
	 * Escapes the special characters of an LDAP search filter value (RFC 4515). Returns null for null input.
	 */
	private static String escapeLdapFilterValue(final String value) {
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(value.length());
		// Each character is mapped on its own, so the backslash inserted for one character is
		// never escaped a second time. For example, \* becomes \5c\2a.
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				escaped.append("\\5c");
				break;
			case '*':
				escaped.append("\\2a");
				break;
			case '(':
				escaped.append("\\28");
				break;
			case ')':
				escaped.append("\\29");
				break;
			case '\0':
				escaped.append("\\00");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Writes the current time in milliseconds as the public-key expiry timestamp.
	 */
	private void clearCache() {
		getAppProps().setLong(EProperty.EXPIRE_KEYS_PUBLIC_TIMESTAMP, System.currentTimeMillis());
	}

	/**
	 * Reads the priority from application properties once per action instance and caches it in
	 * typePriority.
	 */
	private EEncryptionTypePriority getTypePriority() {
		if (typePriority == null) {
			typePriority = getAppProps().getEnum(EProperty.ENCRYPTION_TYPE_PRIORITY, EEncryptionTypePriority.class);
		}
		return typePriority;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see net.brilara.snotify.atlassian.gui.templates.handler.IValueHandlerProvider#getValueHandler(java.lang.String)
	 */
	@Override
	public <T extends IValueHandler<?>> T getValueHandler(final String id) {
		if (valueContainer == null) {
			return null;
		}
		T handler  = valueContainer.getValueHandler(id);
		if (handler != null) {
			return handler;
		}
		return ldapProvider.getValueHandler(id);
	}

	/**
	 * A submitted tab always overrides the configured priority. Only when no tab was submitted (a
	 * GET request) do the S/MIME-only or S/MIME-preferred priorities select this tab; any
	 * unhandled priority is logged and counts as not selected.
	 */
	public boolean isSmimeSelected() {
		if (lastSubmit == ECryptographyType.SMIME) {
			return true;
		}
		if (lastSubmit == ECryptographyType.PGP) {
			return false;
		}
		switch (getTypePriority()) {
		case SMIME_ONLY:
		case SMIME_PREFERRED:
			return true;
		case PGP_ONLY:
		case PGP_PREFERRED:
			return false;
		default:
			getLog().error("Type priority not yet implemented: {}", getTypePriority());
			return false;
		}
	}

	/**
	 * Mirror of isSmimeSelected. For a given submitted tab or a handled priority, exactly one of
	 * the two methods returns true.
	 */
	public boolean isPgpSelected() {
		if (lastSubmit == ECryptographyType.PGP) {
			return true;
		}
		if (lastSubmit == ECryptographyType.SMIME) {
			return false;
		}
		switch (getTypePriority()) {
		case SMIME_ONLY:
		case SMIME_PREFERRED:
			return false;
		case PGP_ONLY:
		case PGP_PREFERRED:
			return true;
		default:
			getLog().error("Type priority not yet implemented: {}", getTypePriority());
			return false;
		}
	}

	/**
	 * Falls through to the warning only when both checks are false, which happens only for an
	 * unhandled priority on GET; S/MIME is then used.
	 */
	public String getActiveTab() {
		if (isSmimeSelected()) {
			return ECryptographyType.SMIME.name();
		}
		if (isPgpSelected()) {
			return ECryptographyType.PGP.name();
		}

		getLog().warn("Unknown tab selected. Defaulting to S/MIME tab.");
		return ECryptographyType.SMIME.name();
	}

	/**
	 * valueOf is case-sensitive and rejects null, so "PGP" gives PGP but "pgp" or a missing
	 * parameter gives SMIME. The exception is logged with the raw value.
	 */
	private ECryptographyType getSelectedTab(final String tab) {
		try {
			return ECryptographyType.valueOf(tab);
		} catch (Exception e) {
			getLog().warn("Unknown tab \"" + tab + "\" encountered. Defaulting to S/MIME tab. Error message: "
					+ e.getMessage(), e);
			return ECryptographyType.SMIME;
		}
	}

	public boolean isShowExpireCacheInfo() {
		return expireKeys;
	}

	/**
	 * True after any Verify run, even one that produced no statuses.
	 */
	public boolean isShowLeavingPageWarning() {
		return verifyMessage != null;
	}

	/**
	 * The text is HTML assembled from VerificationStatusDisplay.getHtml output, and the annotation
	 * tells the template not to escape it again; before any verification it returns an empty
	 * string.
	 */
	@HtmlSafe
	public String getVerificationMessage() {
		return verifyMessage == null ? "" : verifyMessage;
	}

	public String getVerificationEmail() {
		return verificationEmail;
	}

	/**
	 * Looks up the application under the key "jira-servicedesk" once, stores whether the Option is
	 * defined, and answers from that cached value afterwards.
	 */
	public boolean isJiraServiceDesk() {
		if (isJsdInstalled == null) {
			final ApplicationManager appManager = ComponentAccessor.getComponent(ApplicationManager.class);
			final Option<Application> applicationOption = appManager
					.getApplication(ApplicationKey.valueOf("jira-servicedesk"));
			isJsdInstalled = applicationOption.isDefined();
		}
		return isJsdInstalled;
	}
}
