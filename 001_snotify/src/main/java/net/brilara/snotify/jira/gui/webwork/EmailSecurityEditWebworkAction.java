package net.brilara.snotify.jira.gui.webwork;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.common.enums.EEncryptionTypePriority;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.gui.key.info.PgpPublicKeyInfoBuilder;
import net.brilara.snotify.atlassian.gui.key.info.SmimeCertInfoBuilder;
import net.brilara.snotify.jira.common.JiraUser;
import net.brilara.snotify.jira.common.SnotifyI18n;
import net.brilara.snotify.jira.gui.key.info.HtmlKeyValueStyle;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;

import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

/**
 * The Class EmailSecurityEditWebworkAction.
 */
public class EmailSecurityEditWebworkAction extends SnotifyWebAction {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 290039522222220096L;

	/** The Constant REDIRECT_USER_PROFILE. */
	private static final String REDIRECT_USER_PROFILE = "ViewProfile.jspa";

	/** The Constant REDIRECT_NOT_LOGGED_IN. */
	private static final String REDIRECT_NOT_LOGGED_IN = "login.jsp?permissionViolation=true&os_destination=%2Fsecure%2FViewProfile.jspa&page_caps=&user_role=";

	/** The Constant DELETE_BUTTON_PARAM. */
	private static final String DELETE_BUTTON_PARAM = "Delete";

	/** The Constant FILE_PARAM. */
	private static final String FILE_PARAM = "file";

	/** The user props. */
	private ISnotifyUserProperties userProps;

	/** The error message. */
	private String errorMessage;

	/** The type priority. */
	private EEncryptionTypePriority typePriority;

	/** The last upload type. */
	private ECryptographyType lastUpload;

	/** The allow s/mime upload flag. */
	private Boolean allowSmimeUpload;

	/** The allow pgp upload flag. */
	private Boolean allowPgpUpload;

	/**
	 * The Class EmailException.
	 */
	private static final class EmailException extends CertificateException {

		/** The Constant serialVersionUID. */
		private static final long serialVersionUID = -5610482481952335343L;

		/** The email addresses of the certificate. */
		private final String[] emails;

		/** The user email address. */
		private final String userAddress;

		/**
		 * Creates the email exception.
		 *
		 * @param emailAddresses    the emails contained in the certificate
		 * @param userEmailAddress  the user email address
		 */
		private EmailException(final String[] emailAddresses, final String userEmailAddress) {
			super("Email address(es) of certificate " + Arrays.toString(emailAddresses)
					+ " does not match user email address (" + userEmailAddress + ")");
			this.emails = emailAddresses;
			this.userAddress = userEmailAddress;
		}

		/**
		 * Gets the certificate email addresses.
		 *
		 * @return the certificate email addresses array.
		 */
		public String[] getCertificateEmails() {
			return emails;
		}

		/**
		 * Gets the user email address.
		 *
		 * @return the user email_address
		 */
		public String getUserAddress() {
			return userAddress;
		}
	}

	/**
	 * Method to handle the input request.
	 *
	 * @return the result string. null if the user is not logged in, otherwise 'input'
	 */
	@SupportedMethods({RequestMethod.GET})
	public String doInput() {
		final ApplicationUser user = getLoggedInUser();

		if (user == null) {
			getRedirect(REDIRECT_NOT_LOGGED_IN);
			return null;
		}

		// Reset so that isSmimeSelected and isPgpSelected fall back to the configured type
		// priority.
		lastUpload = null;
		return INPUT;
	}

	/**
	 * Parses the uploaded file and saves the information to the database.
	 *
	 * @return the string
	 */
	@RequiresXsrfCheck
	@SupportedMethods({RequestMethod.POST})
	public String doSubmitSmime() {
		// Cleared first so an error from an earlier submit on this action is not shown again.
		this.errorMessage = null;

		// Check method
		if (!"POST".equals(getHttpRequest().getMethod())) {
			// @SupportedMethods already restricts the verb. This check is a second guard that
			// falls back to the input view instead of failing.
			getLog().debug("Access to submit method redirected to input method, as request method wasn't 'POST'. Used method: "
					+ getHttpRequest().getMethod());
			return doInput();
		}

		// Check if user has already logged in
		final ApplicationUser appUser = getLoggedInUser();

		if (appUser == null) {
			getRedirect(REDIRECT_NOT_LOGGED_IN);
			return null;
		}

		final I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(appUser);
		final JiraUser user = new JiraUser(appUser);

		if (!isAllowSmimeUpload()) {
			errorMessage = i18n.getText("email-security-edit-webwork.error-notallowed.smime.message");
			getLog().warn("Uploading of custom S/MIME certificate is not allowed. User: {}", user);
			return INPUT;
		} else {
			// lastUpload is set before the file checks so that a failed submit re-renders with the
			// S/MIME form still selected. When upload is not allowed, the method returns first and
			// the selection falls back to the priority setting.
			lastUpload = ECryptographyType.SMIME;
		}

		final MultiPartRequestWrapper multiPartRequest = ServletActionContext.getMultiPartRequest();
		final File certFile;

		// The presence of the Delete parameter alone means "clear", whatever its value. Any
		// attached file is then ignored and a null certificate is passed on.
		if (multiPartRequest.getParameterMap().containsKey(DELETE_BUTTON_PARAM)) {
			certFile = null;
		} else {
			certFile = multiPartRequest.getFile(FILE_PARAM);
			if (certFile == null) {
				errorMessage = i18n.getText("email-security-edit-webwork.error-nofile.message");
				getLog().info("No file selected to upload.");
				return INPUT;
			}
		}

		// Catch order matters here. EmailException, CertificateExpiredException and
		// CertificateNotYetValidException all extend CertificateException, so they must come
		// before the combined CertificateException/IOException catch. KeyException also catches
		// the InvalidKeyException thrown by checkSmimeCert.
		try {
			// A null array clears the stored certificate. An empty uploaded file has the same
			// effect, because setEmailCert treats zero length like null.
			final byte[] cert = (certFile != null) ? Files.readAllBytes(certFile.toPath()) : null;
			setEmailCert(cert, user);

			// On success the user is redirected to the profile page. Returning null means no view
			// is rendered by this action.
			getRedirect(REDIRECT_USER_PROFILE);
			return null;
		} catch (final EmailException e) {
			// The certificate addresses and the user address come from the upload and the profile.
			// They are HTML-escaped because the message is rendered through the @HtmlSafe getter.
			errorMessage = i18n.getText("email-security-edit-webwork.error-email.message", StringEscapeUtils.escapeHtml4(StringUtils.join(e.getCertificateEmails(), ", ")), StringEscapeUtils.escapeHtml4(e.getUserAddress()));
			getLog().info("Email address mismatch.", e);
			return INPUT;
		} catch (final KeyException e) {
			errorMessage = i18n.getText("email-security-edit-webwork.error-encryption.message");
			getLog().info("Certificate not useable for encryption.", e);
			return INPUT;
		} catch (final CertificateExpiredException e) {
			errorMessage = i18n.getText("email-security-edit-webwork.error-expired.message");
			getLog().info("Certificate expired.", e);
			return INPUT;
		} catch (final CertificateNotYetValidException e) {
			errorMessage = i18n.getText("email-security-edit-webwork.error-notyetvalid.message");
			getLog().info("Certificate not yet valid.", e);
			return INPUT;
		} catch (final CertificateException | IOException e) {
			errorMessage = i18n.getText("email-security-edit-webwork.error-smime.message", StringEscapeUtils.escapeHtml4(e.getMessage()));
			getLog().info("Certificate parsing failed.", e);
			return INPUT;
		}
	}

	/**
	 * Parses the uploaded file and saves the information to the database.
	 *
	 * @return the string
	 */
	@RequiresXsrfCheck
	@SupportedMethods({RequestMethod.POST})
	public String doSubmitPgp() {
		this.errorMessage = null;

		// Check method
		if (!"POST".equals(getHttpRequest().getMethod())) {
			getLog().debug("Access to submit method redirected to input method, as request method wasn't 'POST'. Used method: "
					+ getHttpRequest().getMethod());
			return doInput();
		}

		// Check if user has already logged in
		final ApplicationUser appUser = getLoggedInUser();

		if (appUser == null) {
			getRedirect(REDIRECT_NOT_LOGGED_IN);
			return null;
		}

		final I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(appUser);
		final JiraUser user = new JiraUser(appUser);

		if (!isAllowPgpUpload()) {
			errorMessage = i18n.getText("email-security-edit-webwork.error-notallowed.pgp.message");
			getLog().warn("Uploading of custom PGP key is not allowed. User: {}", user);
			return INPUT;
		} else {
			// lastUpload is set before the file checks so an error re-render keeps the PGP form
			// selected.
			lastUpload = ECryptographyType.PGP;
		}

		final MultiPartRequestWrapper multiPartRequest = ServletActionContext.getMultiPartRequest();
		final File keyFile;

		if (multiPartRequest.getParameterMap().containsKey(DELETE_BUTTON_PARAM)) {
			keyFile = null;
		} else {
			keyFile = multiPartRequest.getFile(FILE_PARAM);
			if (keyFile == null) {
				errorMessage = i18n.getText("email-security-edit-webwork.error-nofile.message");
				getLog().info("No file selected to upload.");
				return INPUT;
			}
		}

		try {
			// As with S/MIME, null (Delete) or an empty file leads setEmailPgpKey to clear all
			// stored PGP properties.
			final byte[] key = (keyFile != null) ? Files.readAllBytes(keyFile.toPath()) : null;
			setEmailPgpKey(key, user);

			getRedirect(REDIRECT_USER_PROFILE);
			return null;
		} catch (PGPException | IOException e) {
			// The exception text is HTML-escaped because the error message is output through the
			// @HtmlSafe getter.
			errorMessage = i18n.getText("email-security-edit-webwork.error-pgp.message", StringEscapeUtils.escapeHtml4(e.getMessage()));
			getLog().info("Key parsing failed. Error message: " + e.getMessage(), e);
			return INPUT;
		} catch (KeyException e) {
			// The error is built as markup here because getErrorMessage is @HtmlSafe and the text
			// is written to the page as is. The capacity of 500 is only a sizing hint.
			final StringBuilder builder = new StringBuilder(500);
			builder.append("<p>");
			builder.append(i18n.getText("email-security-edit-webwork.error-keynotfound.message.pre"));
			builder.append("<p><ul>");
			builder.append("<li>");
			builder.append(i18n.getText("email-security-edit-webwork.error-keynotfound.message.list.email"));
			builder.append("</li><li>");
			builder.append(i18n.getText("email-security-edit-webwork.error-keynotfound.message.list.valid"));
			builder.append("</li><li>");
			builder.append(i18n.getText("email-security-edit-webwork.error-keynotfound.message.list.encryption"));
			builder.append("</li><li>");
			builder.append(i18n.getText("email-security-edit-webwork.error-keynotfound.message.list.revoked"));
			builder.append("</li>");
			builder.append("</ul><p>");
			builder.append(i18n.getText("email-security-edit-webwork.error-keynotfound.message.post"));
			builder.append("</p>");
			errorMessage = builder.toString();
			getLog().info("No valid key found. Error message: " + e.getMessage(), e);
			return INPUT;
		}
	}

	/**
	 * Sets the email certificate.
	 *
	 * @param cert the X.509 certificate
	 * @param user the user 
	 * @exception CertificateException Signals that an certificate exception has occurred.
	 */
	private void setEmailCert(final byte[] cert, final JiraUser user) throws CertificateException, KeyException {
		// Null or zero length clears the certificate, time stamp and key source together, so the
		// source and time stamp never remain without a certificate.
		if ((cert == null) || (cert.length == 0)) {
			// Reset information
			getLog().info("Clearing S/MIME certificate for user: {}", user.getDisplayName());
			getUserProps().setBytes(EProperty.EMAIL_SMIME_CERT, null, user);
			getUserProps().setLong(EProperty.EMAIL_SMIME_TIME_STAMP, null, user);
			getUserProps().setEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, null, user);
		} else {
			// Check certificate information
			getLog().debug("Checking certificate for user: " + user.getDisplayName());
			// Validation runs before any property is written. Any exception it throws leaves the
			// previously stored certificate untouched.
			checkSmimeCert(cert, user);

			// Set information
			getLog().info("Setting S/MIME certificate for user: {}", user.getDisplayName());
			getUserProps().setBytes(EProperty.EMAIL_SMIME_CERT, cert, user);
			getUserProps().setLong(EProperty.EMAIL_SMIME_TIME_STAMP, System.currentTimeMillis(), user);
			getUserProps().setEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, EKeySource.USER, user);
		}
	}

	/**
	 * Check if the certificate is valid and usable
	 *
	 * @param cert the X.509 certificate
	 * @param user the user
	 * @throws CertificateException the certificate exception
	 * @throws KeyException the key exception
	 */
	private void checkSmimeCert(final byte[] cert, final JiraUser user) throws CertificateException, KeyException {
		// The standard X.509 factory reads the first certificate in the stream, in DER or PEM
		// form. Anything else raises CertificateException.
		final CertificateFactory fact = CertificateFactory.getInstance("X.509");
		final X509Certificate certificate = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(cert));

		// Check certificate time range
		certificate.checkValidity();

		// Check if email address is contained in certificate
		if (!SmimeUtil.isCertForEmail(certificate, user.getEmail())) {
			// EmailException is a CertificateException, so it fits this method's throws clause. It
			// carries both address sets for the user-facing message.
			throw new EmailException(SmimeUtil.getEmails(certificate), user.getEmail());
		}

		// Check if certificate can be used for encryption
		if (!SmimeUtil.isCertForPurpose(certificate, EKeyPurpose.ENCRYPTION)) {
			// InvalidKeyException is a KeyException, so doSubmitSmime reports it as the "not
			// usable for encryption" error.
			throw new InvalidKeyException("Certificate is not useable for encryption.");
		}
	}

	/**
	 * Sets the PGP key.
	 *
	 * @param key the key
	 * @param user the user
	 * @exception IOException Signals that an I/O exception has occurred.
	 * @exception PGPException the PGP exception
	 */
	private void setEmailPgpKey(final byte[] key, final JiraUser user) throws IOException, PGPException, KeyException {
		if ((key == null) || (key.length == 0)) {
			// Reset information
			getLog().info("Clearing PGP key for user: {}", user.getDisplayName());
			// All four PGP properties are cleared together so no key ID, time stamp or source
			// remains without key data.
			getUserProps().setLong(EProperty.EMAIL_PGP_KEY_ID, null, user);
			getUserProps().setBytes(EProperty.EMAIL_PGP_KEY, null, user);
			getUserProps().setLong(EProperty.EMAIL_PGP_TIME_STAMP, null, user);
			getUserProps().setEnum(EProperty.EMAIL_PGP_KEY_SOURCE, null, user);
		} else {
			// Check key information
			getLog().debug("Checking PGP key for user: {}", user.getDisplayName());
			// The lowercased address is used both for the key ring lookup and for selecting the
			// encryption key.
			final String userEmailAddress = user.getEmail().toLowerCase();
			final PGPPublicKeyRingCollection keyRings = PgpUtil.loadPublicKeys(new ByteArrayInputStream(key));
			final PGPPublicKeyRing keyRing = PgpUtil.getKeysForEmail(keyRings, userEmailAddress);

			// No key ring matched the address. This KeyException produces the checklist-style
			// error in doSubmitPgp.
			if (keyRing == null) {
				throw new KeyException("Could not find a key ring for email address: " + userEmailAddress);
			}

			final PgpEncryptionKey usedKey = new PgpEncryptionKey(keyRing, userEmailAddress);
			final PGPPublicKey encKey = usedKey.getKey();

			// A matching ring may still have no usable encryption key. That case gets the same
			// KeyException handling.
			if (encKey == null) {
				throw new KeyException("Could not find a valid encryption key.");
			}

			// Set information
			getLog().info("Setting PGP key for user: {}", user.getDisplayName());
			// The whole uploaded data is stored, even if it holds other rings. The ID of the
			// chosen encryption key is stored separately so the same key can be found again.
			getUserProps().setBytes(EProperty.EMAIL_PGP_KEY, key, user);
			getUserProps().setLong(EProperty.EMAIL_PGP_KEY_ID, encKey.getKeyID(), user);
			getUserProps().setLong(EProperty.EMAIL_PGP_TIME_STAMP, System.currentTimeMillis(), user);
			getUserProps().setEnum(EProperty.EMAIL_PGP_KEY_SOURCE, EKeySource.USER, user);
		}
	}

	/**
	 * Method to show the current certificate details.
	 *
	 * @return the cert details
	 */
	@HtmlSafe
	public String getCertDetails() {
		final JiraUser user = new JiraUser(getLoggedInUser());
		final ISnotifyI18n i18n = new SnotifyI18n(ComponentAccessor.getI18nHelperFactory().getInstance(user.getActualUser()));
		final String displayName = user.getDisplayName();
		final byte[] cert;

		// Check if lite mode is used and not set by user
		if (getAppProps().getBoolean(EProperty.LITE_MODE) && (getUserProps().getEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, EKeySource.class, user) != EKeySource.USER)) {
			// In lite mode only a user-uploaded certificate is shown. Any other source is
			// displayed as "not found".
			cert = null;
		} else {
			cert = getUserProps().getBytes(EProperty.EMAIL_SMIME_CERT, user);
		}

		String certInfo = null;

		if (cert == null) {
			certInfo = i18n.getText("email-security-edit-webwork.input.smime.notfound");
			getLog().debug("No S/MIME certificate specified for user: {}", displayName);
		} else {
			try {
				final SmimeCertInfoBuilder builder = new SmimeCertInfoBuilder(cert, i18n);
				builder.setUser(user);
				builder.setUserProps(getUserProps());
				certInfo = builder.build(new HtmlKeyValueStyle());
				getLog().debug("Certificate information for user {}: {}", displayName, certInfo);
			} catch (final CertificateException e) {
				getLog().error("Could not load S/MIME certificate for user: " + displayName, e);
				certInfo = i18n.getText("email-security-edit-webwork.input.smime.error", e.getLocalizedMessage());
			}
		}

		return certInfo;
	}

	/**
	 * Method to show the current PGP key details.
	 *
	 * @return the PGP details
	 */
	@HtmlSafe
	public String getPgpDetails() {
		final JiraUser user = new JiraUser(getLoggedInUser());
		final ISnotifyI18n i18n = new SnotifyI18n(ComponentAccessor.getI18nHelperFactory().getInstance(user.getActualUser()));
		final String displayName = user.getDisplayName();
		final byte[] key;
		final Long keyId;

		// Check if lite mode is used and not set by user
		if (getAppProps().getBoolean(EProperty.LITE_MODE) && (getUserProps().getEnum(EProperty.EMAIL_PGP_KEY_SOURCE, EKeySource.class, user) != EKeySource.USER)) {
			// In lite mode only a user-uploaded key is shown. Any other source is treated as
			// absent.
			key = null;
			keyId = null;
		} else {
			key = getUserProps().getBytes(EProperty.EMAIL_PGP_KEY, user);
			keyId = getUserProps().getLong(EProperty.EMAIL_PGP_KEY_ID, user);
		}

		String keyInfo = null;

		// Both the key data and the key ID are needed. If either is missing, the key is reported
		// as not found.
		if ((keyId != null) && (key != null)) {
			try {
				final PgpPublicKeyInfoBuilder builder = new PgpPublicKeyInfoBuilder(key, keyId, i18n);
				builder.setUser(user);
				builder.setUserProps(getUserProps());
				keyInfo = builder.build(new HtmlKeyValueStyle());
				getLog().debug("Key information for user {}: {}", displayName, keyInfo);
			} catch (IOException | PGPException e) {
				getLog().error("Could not load PGP key for user: " + displayName, e);
				keyInfo = i18n.getText("email-security-edit-webwork.input.pgp.error", e.getLocalizedMessage());
			}
		} else {
			keyInfo = i18n.getText("email-security-edit-webwork.input.pgp.notfound");
			getLog().debug("No PGP key specified for user: {}", displayName);
		}

		return keyInfo;
	}

	/**
	 * Checks if the user can choose between PGP and S/MIME key.
	 *
	 * @return true, if the user can choose between PGP and S/MIME key.
	 */
	public boolean isChoiceEnabled() {
		// The user can only choose between the two types in the *_PREFERRED modes, and only when
		// both uploads are allowed.
		switch (getTypePriority()) {
		case SMIME_PREFERRED:
		case PGP_PREFERRED:
			return isAllowPgpUpload() && isAllowSmimeUpload();
		case SMIME_ONLY:
		case PGP_ONLY:
			return false;
		default:
			getLog().warn("Unknwon value for 'Encryption Type Priority' found. Value found was '" + getTypePriority() + "'. It is not yet implemented,");
			return true;
		}
	}

	/**
	 * Checks if the user will upload a S/MIME certificate.
	 *
	 * @return true, if the user will upload a S/MIME certificate.
	 */
	public boolean isSmimeSelected() {
		// The type of the last submit overrides the priority, so a re-rendered error stays on the
		// form that was submitted.
		if (lastUpload == ECryptographyType.SMIME) {
			return true;
		} else if (lastUpload == ECryptographyType.PGP) {
			return false;
		}

		switch (getTypePriority()) {
		case SMIME_PREFERRED:
			// S/MIME is selected unless only PGP is allowed. For example, S/MIME not allowed and
			// PGP allowed gives false, and neither allowed gives true. This is always the opposite
			// of isPgpSelected for the same inputs.
			return isAllowSmimeUpload() || !isAllowPgpUpload();
		case PGP_PREFERRED:
			// S/MIME is selected only when S/MIME is allowed and PGP is not. This is the
			// complement of isPgpSelected's PGP_PREFERRED case.
			return isAllowSmimeUpload() && !isAllowPgpUpload();
		case SMIME_ONLY:
			return true;
		case PGP_ONLY:
			return false;
		default:
			getLog().warn("Unknwon value for 'Encryption Type Priority' found. Value found was '" + getTypePriority() + "'. It is not yet implemented,");
			return true;
		}
	}

	/**
	 * Checks if the user will upload a PGP key.
	 *
	 * @return true, if the user will upload a PGP key.
	 */
	public boolean isPgpSelected() {
		if (lastUpload == ECryptographyType.PGP) {
			return true;
		} else if (lastUpload == ECryptographyType.SMIME) {
			return false;
		}

		switch (getTypePriority()) {
		case SMIME_PREFERRED:
			// PGP is selected only when PGP is allowed and S/MIME is not. This is the complement
			// of isSmimeSelected.
			return isAllowPgpUpload() && !isAllowSmimeUpload();
		case PGP_PREFERRED:
			// PGP is selected unless only S/MIME is allowed. This is the complement of
			// isSmimeSelected.
			return isAllowPgpUpload() || !isAllowSmimeUpload();
		case SMIME_ONLY:
			return false;
		case PGP_ONLY:
			return true;
		default:
			getLog().warn("Unknwon value for 'Encryption Type Priority' found. Value found was '" + getTypePriority() + "'. It is not yet implemented,");
			return false;
		}
	}

	/**
	 * Checks if is S/MIME certificate upload is allowed.
	 *
	 * @return true, if S/MIME certificates can be uploaded
	 */
	public boolean isSmimeUploadAllowed() {
		return isAllowSmimeUpload();
	}

	/**
	 * Checks if is PGP key upload is allowed.
	 *
	 * @return true, if PGP keys can be uploaded
	 */
	public boolean isPgpUploadAllowed() {
		return isAllowPgpUpload();
	}

	/**
	 * Checks if errors should be shown.
	 *
	 * @return true, if errors should be shown.
	 */
	public boolean isShowError() {
		return errorMessage != null;
	}

	/**
	 * Gets the error message.
	 *
	 * @return the error message or empty string if no error message exists.
	 */
	@HtmlSafe
	public String getErrorMessage() {
		// Returns an empty string rather than null, so the template can always print the value.
		return errorMessage == null ? "" : errorMessage;
	}

	/**
	 * Gets the type priority if S/MIME or PGP will be preferred.
	 *
	 * @return the type priority
	 */
	private EEncryptionTypePriority getTypePriority() {
		// The priority is read once and cached for the lifetime of this action instance.
		if (typePriority == null) {
			typePriority = getAppProps().getEnum(EProperty.ENCRYPTION_TYPE_PRIORITY, EEncryptionTypePriority.class);
		}

		return typePriority;
	}

	/**
	 * Checks if S/MIME certificate upload is allowed.
	 *
	 * @return true, if S/MIME certificate upload is allowed
	 */
	private boolean isAllowSmimeUpload() {
		if (allowSmimeUpload == null) {
			// Lite mode permits upload even when certificate overwrite is disabled. The result is
			// cached in this instance after the first call.
			allowSmimeUpload = getAppProps().getBoolean(EProperty.ALLOW_SMIME_CERTIFICATE_OVERWRITE) || getAppProps().getBoolean(EProperty.LITE_MODE);
		}

		return allowSmimeUpload;
	}

	/**
	 * Checks if PGP key upload is allowed.
	 *
	 * @return true, if PGP key upload is allowed
	 */
	private boolean isAllowPgpUpload() {
		if (allowPgpUpload == null) {
			// Lite mode permits upload even when key overwrite is disabled. The result is cached
			// in this instance after the first call.
			allowPgpUpload = getAppProps().getBoolean(EProperty.ALLOW_PGP_PUBLIC_KEY_OVERWRITE) || getAppProps().getBoolean(EProperty.LITE_MODE);
		}

		return allowPgpUpload;
	}

	/**
	 * Gets the user properties.
	 *
	 * @return the user properties
	 */
	public ISnotifyUserProperties getUserProps() {
		return userProps;
	}

	/**
	 * Spring-inject.
	 *
	 * @param userProps the user properties
	 */
	@Autowired
	public void setUserProps(final ISnotifyUserProperties userProps) {
		this.userProps = userProps;
	}
}
