package net.brilara.snotify.atlassian.mailer;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.mail.ISessionProvider;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.version.IVersion;
import net.brilara.cryptography.version.ProductInformation;
import net.brilara.snotify.atlassian.common.enums.EEncryptionFailureBehavior;
import net.brilara.snotify.atlassian.common.enums.EEncryptionTypePriority;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles encryption, signing and header protection of outgoing mail for each recipient.
 * Subclasses supply the cryptography and the report message. Every setting is loaded on first use
 * and cached for the life of the instance.
 */
public abstract class AMailer implements ISessionProvider, IVersion {
	/**
	 * Mutable state for one recipient. A validity stays null when its step was not run.
	 */
	private static final class MailerData {
		public MimeMessage message;
		public Address toAddress;
		public Address fromAddress;
		public ECryptographyType cryptography;
		public boolean encrypt;
		public boolean sign;
		public boolean protect;
		public EKeyValidity encryptValidity;
		public EKeyValidity signValidity;
		public EEncryptionFailureBehavior blockBehavior;
		public EEncryptionFailureBehavior failureBehavior;
		public String failureReason;
		public Consumer<String> failureLogging;
		public boolean send;

		/**
		 * Shallow copy of every field, so the message and the logging callback are shared rather
		 * than duplicated.
		 */
		public void copy(final MailerData data) {
			message = data.message;
			toAddress = data.toAddress;
			fromAddress = data.fromAddress;
			cryptography = data.cryptography;
			encrypt = data.encrypt;
			sign = data.sign;
			protect = data.protect;
			encryptValidity = data.encryptValidity;
			signValidity = data.signValidity;
			failureBehavior = data.failureBehavior;
			blockBehavior = data.blockBehavior;
			failureReason = data.failureReason;
			failureLogging = data.failureLogging;
			send = data.send;
		}

		@Override
		public String toString() {
			return "EncryptionData [toAddress=" + toAddress + ", fromAddress=" + fromAddress + ", cryptography="
					+ cryptography + ", encrypt=" + encrypt + ", sign=" + sign + ", protect=" + protect
					+ ", encryptValidity=" + encryptValidity + ", signValidity=" + signValidity + ", blockBehavior="
					+ blockBehavior + ", failureBehavior=" + failureBehavior + ", send=" + send + ", failureReason="
					+ failureReason + "]";
		}
	}

	private static final Logger log = LoggerFactory.getLogger(AMailer.class);

	private final Session session;
	// Default priority: Prefer S/MIME before PGP
	private EEncryptionTypePriority typePriority;
	/**
	 * A null field means the value is not yet loaded. The getters below fill it once and never
	 * reset it.
	 */
	private EEncryptionFailureBehavior failureBehavior;
	private Boolean disabled;
	private Boolean frozen;
	private Boolean liteMode;
	private Boolean dryRun;
	private Boolean additionalSigningSmime;
	private Boolean additionalSigningPgp;
	private ProductInformation productInformation;

	public AMailer(final Session session) {
		this.session = session;

		// Only the thread running this constructor is changed. Otherwise, mail lookups through the
		// context class loader would have no loader to search.
		if (Thread.currentThread().getContextClassLoader() == null) {
			ClassLoader classLoader = Message.class.getClassLoader();
			log.warn(
					"Context class loader of current thread is null. Setting context class loader to this class' class loader of jakarta.mail.Message: {}",
					classLoader);
			Thread.currentThread().setContextClassLoader(classLoader);
		}
	}

	/**
	 * Returns one entry per address, in the given order. A null message, or a null or empty
	 * address list, gives an empty array. An entry with a null address is still processed but
	 * never encrypted.
	 */
	public MessageAndAddress[] getMessages(final MimeMessage message, final Address[] addresses) {
		// Handle null message, address list or empty address list
		if (message == null) {
			log.debug("Message is null.");
			return new MessageAndAddress[0];
		}
		if (addresses == null || addresses.length == 0) {
			log.debug("Addresses is null or zero length.");
			return new MessageAndAddress[0];
		}

		// If disabled, don't do anything and return message(-address-combination)s
		if (isDisabled()) {
			log.warn("S/Notify is disabled. Emails will not be encrypted.");
			// When disabled, every entry shares the caller's message instance unmodified.
			MessageAndAddress[] result = new MessageAndAddress[addresses.length];
			for (int i = 0; i < result.length; i++) {
				result[i] = new MessageAndAddress(message, addresses[i]);
			}
			return result;
		}

		// Frozen only logs here; per-address handling turns it into a failure.
		if (isFrozen()) {
			log.error(
					"Cannot encrypt emails due to licensing error in S/Notify. Handling unencrypted emails as: "
							+ getFailureBehavior());
		}
		if (isLiteMode()) {
			log.info("S/Notify is in 'lite'-mode. Limited functionality.");
		}
		if (isDryRun()) {
			log.info("S/Notify is in 'dry run'-mode. Emails will not be sent.");
		}

		// Initialize result with combination(s) of message and address
		final List<MessageAndAddress> result = new ArrayList<>();
		// The entry is added before handling, and handleMessage replaces its message in place.
		for (Address address : addresses) {
			MessageAndAddress messageAndAddress = new MessageAndAddress();
			messageAndAddress.address = address;
			messageAndAddress.message = message;
			result.add(messageAndAddress);

			// Handle encryption processing of message for current address
			handleMessage(messageAndAddress);
		}

		return result.toArray(new MessageAndAddress[result.size()]);
	}

	/**
	 * Order matters here. A licensing error overrides the block list, and the block list is only
	 * consulted when encryption is wanted. Both cases skip processing and leave the caller's
	 * message in the entry.
	 */
	private void handleMessage(final MessageAndAddress msgAndAddress) {
		MailerData data = createDefaultEncryptionData(msgAndAddress);

		if (isFrozen()) {
			handleLicenseError(data);
		} else if (data.encrypt && data.blockBehavior != EEncryptionFailureBehavior.ALLOW) {
			handleBlockedEmail(data);
		} else {
			handleMessage(msgAndAddress, data);
		}

		// If message should be encrypted but was not encrypted try to process
		// failure behavior
		if (data.encrypt && data.encryptValidity != EKeyValidity.VALID) {
			handleFailure(msgAndAddress, data);
		}

		// If message should not be send we need to add an additional header field
		if (!data.send) {
			markEmailAsDoNotSend(msgAndAddress);
		}
	}

	/**
	 * Processing works on a copy so the caller's message stays untouched; if copying fails, the
	 * original is processed directly. Protection is only requested together with encryption or
	 * signing. For example, lite mode with the default settings gives encrypt true, sign false and
	 * protect false.
	 */
	private MailerData createDefaultEncryptionData(final MessageAndAddress msgAndAddress) {
		Optional<Address> from = MessageUtil.getFrom(msgAndAddress.message);

		MailerData data = new MailerData();
		data.message = wrap(msgAndAddress.message);
		data.toAddress = msgAndAddress.address;
		data.fromAddress = from.isPresent() ? from.get() : null;

		// Only encrypt/sign if To: and From: are not null
		data.encrypt = data.toAddress != null && isEncryptionDesired(msgAndAddress);
		data.sign = data.fromAddress != null && isSigningDesired(msgAndAddress);
		data.protect = (data.encrypt || data.sign) && isProtectionDesired(msgAndAddress);
		data.failureBehavior = getFailureBehavior();
		// Reads the fields when called, not when created, so a reason set later is the one that
		// gets logged. ALLOW logs at info and anything else at warn. The text needs two
		// placeholders: recipient, then reason.
		data.failureLogging = text -> {
			if (data.failureBehavior == EEncryptionFailureBehavior.ALLOW) {
				log.info(text, data.toAddress, data.failureReason);
			} else {
				log.warn(text, data.toAddress, data.failureReason);
			}
		};
		// May be called with a null recipient.
		data.blockBehavior = isEmailBlocked(data.toAddress);
		// A dry run still processes the mail but ends with the do-not-send header.
		data.send = !isDryRun();
		return data;
	}

	private void handleLicenseError(final MailerData data) {
		log.debug("License error for S/Notify.", data.toAddress);
		// Encryption is forced on with ERROR so the configured failure behavior always runs.
		// Signing and protection are off, so a report message is neither signed nor given a new
		// subject.
		data.encrypt = true;
		data.sign = false;
		data.protect = false;
		data.encryptValidity = EKeyValidity.ERROR;
		data.signValidity = EKeyValidity.ERROR;
		data.failureReason = "licensing error in S/Notify.";
	}

	private void handleBlockedEmail(final MailerData data) {
		log.debug("Email for \"{}\" is on blocked list.", data.toAddress);
		// The failure behavior becomes the block behavior, which is never ALLOW here, and logging
		// drops to info. Signing is left as it was, so a report can still be signed.
		data.encrypt = true;
		data.protect = false;
		data.encryptValidity = EKeyValidity.ERROR;
		data.failureBehavior = data.blockBehavior;
		data.failureReason = "email for \"" + data.toAddress + "\" is on blocked list.";
		data.failureLogging = text -> log.info(text, data.toAddress, data.failureReason);
	}

	private void handleMessage(final MessageAndAddress msgAndAddress, final MailerData data) {
		log.debug("Starting email encryption to address: \"{}\"", msgAndAddress.address);

		try {
			// Process
			processMessage(data, msgAndAddress);

			// Only use the processed message if encryption or signing was successful
			if ((data.encrypt && data.encryptValidity == EKeyValidity.VALID)
					|| (data.sign && data.signValidity == EKeyValidity.VALID)) {
				// The copy is adopted when either step is VALID, so a signed but unencrypted copy
				// can be kept. The failure behavior still runs afterwards.
				msgAndAddress.message = data.message;
			}
		} catch (Exception e) {
			// Any exception leaves the entry's message as it was and marks both steps ERROR.
			log.error("Error processing email for address \"" + msgAndAddress.address + "\": " + e.getMessage(), e);
			data.encryptValidity = EKeyValidity.ERROR;
			data.signValidity = EKeyValidity.ERROR;
			data.failureReason = "Exception: " + e.getMessage();
		}

		// Add warning, when signing shall be done but did not succeed
		if (data.sign && (data.signValidity == EKeyValidity.ERROR || data.signValidity == EKeyValidity.INVALID)) {
			// A signing failure on its own only logs and never triggers the failure behavior.
			log.warn("Could not sign email for \"{}\" from \"{}\".", data.toAddress, data.fromAddress);
		}
	}

	private void handleFailure(final MessageAndAddress msgAndAddress, final MailerData data) {
		// Keeps any more specific reason set earlier.
		if (data.failureReason == null) {
			data.failureReason = "could not encrypt email.";
		}

		// Handle failure behavior
		switch (data.failureBehavior) {
		case ALLOW:
			// The message stays as processed, which may mean signed but not encrypted.
			data.failureLogging.accept("Unencrypted email will be sent to \"{}\". Reason: {}");
			break;
		case BLOCK:
			data.failureLogging.accept("Email will not be sent to \"{}\". Reason: {}");
			// Don't send with given SMTP-host
			data.send = false;
			break;
		case REPORT:
			// Send email to address and inform about error
			data.failureLogging.accept("Sending error report to \"{}\". Reason: {}");

			// Use report email as message
			try {
				// If creating the report fails, the entry keeps its previous message and the
				// remaining steps still run on it.
				msgAndAddress.message = getFailureMessage(msgAndAddress, data.encryptValidity);
			} catch (MessagingException e) {
				log.error(
						"Error creating report email for email address \"" + msgAndAddress.address
								+ "\". Error message: " + e.getMessage(),
						e);
			}

			// Hide original subject
			if (data.protect) {
				// The replacement is taken from the processed message, not the report. Unlike
				// during processing, a null replacement is applied here too, and MimeMessage then
				// removes the Subject header.
				String subjectReplacement = getSubjectReplacement(data.message);
				try {
					msgAndAddress.message.setSubject(subjectReplacement, "UTF-8");
				} catch (MessagingException e) {
					log.error(
							"Error protecting subject of report email for email address \"" + msgAndAddress.address
									+ "\". Error message: " + e.getMessage(),
							e);
				}
			}

			// If signing is desired also sign report email
			if (data.sign) {
				// This pass only signs: encryption is off and the validities are cleared. The
				// protect flag carries over, so the report's headers are protected again. Its
				// subject stays, because encryption never becomes VALID.
				MailerData signData = new MailerData();
				signData.copy(data);
				signData.message = wrap(msgAndAddress.message);
				signData.encrypt = false;
				signData.encryptValidity = null;
				signData.signValidity = null;

				try {
					processMessage(signData, msgAndAddress);
					// Adopted whenever processing returns, whatever signature validity it reports.
					msgAndAddress.message = signData.message;
				} catch (Exception e) {
					log.error(
							"Error signing report email for email address \"" + msgAndAddress.address
									+ "\". Error message: " + e.getMessage(),
							e);
				}
			}
			break;
		default:
			// Thrown out of getMessages, so the remaining addresses are not handled.
			throw new IllegalStateException(
					"The given failure behavior (" + data.failureBehavior + ") is not yet implemented.");
		}
	}

	/**
	 * Nothing here sends mail; the header with value "true" is the only signal. Errors are logged
	 * and the message is kept.
	 */
	private void markEmailAsDoNotSend(final MessageAndAddress msgAndAddress) {
		log.debug("Setting 'Do not send'-header for addressee: {}", msgAndAddress.address);
		// The entry may still hold the caller's message, which the other entries share: mark a copy.
		msgAndAddress.message = wrap(msgAndAddress.message);
		try {
			msgAndAddress.message.addHeader("X-Do-Not-Send", Boolean.TRUE.toString());
		} catch (MessagingException e) {
			log.error("Could not set \"X-Do-Not-Send\"-header to email. Error message: " + e.getMessage(), e);
		}
		try {
			// Email might be corrupt now!
			msgAndAddress.message.saveChanges();
		} catch (MessagingException e) {
			log.error("Could not save changes to email for " + msgAndAddress.address
					+ ". Email might be corrupt. Error message: " + e.getMessage(), e);
		}
	}

	// Enable stream (again) and create copy of message to allow modification
	private MimeMessage wrap(final MimeMessage msg) {
		try {
			// The copy keeps the source's Message-ID. On failure the same instance is returned, so
			// later changes affect it directly.
			return new SnotifyMimeMessage(getSession(), msg);
		} catch (MessagingException e) {
			log.error("Could not create copy of message. Error message: " + e.getMessage(), e);
			return msg;
		}
	}

	/**
	 * Process the given message for given data according to the configured type
	 * priority.
	 * <p>
	 * The given data object will hold information about processed email like
	 * encryption validities etc.
	 *
	 * @param data             Email encryption data.
	 * @param orgMsgAndAddress Original email message and address.
	 * @throws Exception If something goes wrong while processing the email.
	 */
	private void processMessage(final MailerData data, final MessageAndAddress orgMsgAndAddress) throws Exception {
		log.debug("Initial encryption data: {}", data);
		log.debug("Using type priority for encryption: {}", getTypePriority());
		// The ONLY variants have no fallback and let exceptions propagate. The PREFERRED variants
		// retry with the other type.
		switch (getTypePriority()) {
		case PGP_ONLY:
			data.cryptography = ECryptographyType.PGP;
			processMessage(data);
			break;

		case PGP_PREFERRED:
			data.cryptography = ECryptographyType.PGP;
			processWithFallback(data, orgMsgAndAddress, ECryptographyType.SMIME);
			break;

		case SMIME_ONLY:
			data.cryptography = ECryptographyType.SMIME;
			processMessage(data);
			break;

		case SMIME_PREFERRED:
			data.cryptography = ECryptographyType.SMIME;
			processWithFallback(data, orgMsgAndAddress, ECryptographyType.PGP);
			break;

		default:
			throw new IllegalStateException(
					"The given type priority (" + getTypePriority() + ") is not yet implemented.");
		}
		log.debug("Processed encryption data: {}", data);
	}

	/**
	 * The fallback runs after an exception, or when encryption was wanted but is not VALID. A
	 * signing failure alone does not trigger it.
	 */
	private void processWithFallback(final MailerData data, final MessageAndAddress orgMsg,
			final ECryptographyType alternativeCryptography) throws Exception {
		// Process with main encryption type
		Exception orgException = null;
		try {
			processMessage(data);
		} catch (Exception e) {
			log.debug("Error processing " + data.cryptography + " cryptography. Error message: " + e.getMessage(), e);
			orgException = e;
		}

		// If not success handle message again with fallback encryption type
		if (orgException != null || (data.encrypt && data.encryptValidity != EKeyValidity.VALID)) {
			log.info("{} processing failed for {}. Using {} fallback processing.", //
					data.cryptography, data.toAddress, alternativeCryptography);

			MailerData alternativeData = new MailerData();
			alternativeData.copy(data);
			// Reset message for alternative processing
			alternativeData.message = wrap(orgMsg.message);
			alternativeData.cryptography = alternativeCryptography;
			alternativeData.encryptValidity = null;
			alternativeData.signValidity = null;
			try {
				processMessage(alternativeData);
			} catch (Exception e) {
				log.debug("Error processing " + alternativeCryptography + " cryptography. Error message: "
						+ e.getMessage(), e);
				// The first attempt's exception takes precedence over the fallback's.
				throw orgException != null ? orgException : e;
			}

			// If the fallback returns normally, any exception from the first attempt is dropped.
			// Data then keeps the first attempt's state unless fallback encryption is VALID.
			if (alternativeData.encryptValidity == EKeyValidity.VALID) {
				// If fallback encryption succeeded use this data
				log.debug("Fallback {} encryption for \"{}\" successful.", //
						alternativeCryptography, data.toAddress);
				// Overwrites every field, including message and cryptography, so callers see the
				// fallback type.
				data.copy(alternativeData);
			} else {
				// Otherwise do nothing, will be handled later when encryption was not
				// successful
				log.info("Fallback {} encryption for \"{}\" not successful.", //
						alternativeCryptography, data.toAddress);
			}
		}
	}

	/**
	 * Steps run in this order: protect, sign, encrypt, optional second signature, subject
	 * replacement. Signing before encryption puts the signature inside the encrypted message.
	 * Trace logging writes the whole message, body included.
	 */
	private void processMessage(final MailerData data) throws IOException, MessagingException {
		log.debug("Processing {} message for: \"{}\"", data.cryptography, data.toAddress);

		// Handle trace logging
		if (log.isTraceEnabled()) {
			// Write email text to output stream for tracing
			ByteArrayOutputStream debugBaos = new ByteArrayOutputStream();
			data.message.writeTo(debugBaos);
			log.trace("Email before processing:\n{}\n", debugBaos.toString());
		}

		String subjectReplacement = null;

		// Determine subject replacement before the headers are protected
		if (data.protect) {
			subjectReplacement = getSubjectReplacement(data.message);
		}

		// Protect message headers
		if (data.protect) {
			log.debug("Starting protection of headers.");
			protect(data.message, data.cryptography);
			log.debug("Finished protection of headers.");
		}

		// Add signature to message
		if (data.sign) {
			log.debug("Starting signing of message.");
			data.signValidity = sign(data.message, data.fromAddress, data.cryptography);
			log.debug("Finished signing of message.");
		}

		// Add encryption to message
		if (data.encrypt) {
			log.debug("Starting encryption of message.");
			data.encryptValidity = encrypt(data.message, data.fromAddress, data.toAddress, data.cryptography);
			log.debug("Finished encryption of message.");
		}

		// Additional signing?
		if (isAdditionalSigning(data.cryptography) && data.sign && data.signValidity == EKeyValidity.VALID
				&& data.encrypt && data.encryptValidity == EKeyValidity.VALID) {
			log.debug("Starting signing of message an additional time.");
			data.signValidity = sign(data.message, data.fromAddress, data.cryptography);
			log.debug("Finished signing of message an additional time.");
		}

		// If we should protect (= hide) original subject, and processing was
		// successful, we do this now
		if (subjectReplacement != null && data.encryptValidity == EKeyValidity.VALID) {
			log.debug("Replacing subject with: {}", subjectReplacement);
			data.message.setSubject(subjectReplacement, "UTF-8");
			// saveChanges calls updateMessageID, which on a SnotifyMimeMessage keeps an existing
			// ID.
			data.message.saveChanges();
		}

		log.debug("Finished processing {} message for: \"{}\"", data.cryptography, data.toAddress);

		if (log.isTraceEnabled()) {
			// Write email text to output stream for tracing
			ByteArrayOutputStream debugBaos = new ByteArrayOutputStream();
			data.message.writeTo(debugBaos);
			log.trace("Email after processing:\n{}\n", debugBaos.toString());
		}
	}

	/**
	 * Any type other than PGP or SMIME gives false.
	 */
	private boolean isAdditionalSigning(final ECryptographyType type) {
		switch (type) {
		case PGP:
			return isAdditionalSigningPgp();
		case SMIME:
			return isAdditionalSigningSmime();
		default:
			log.debug("Unknown cryptography type given: {}", type);
			return false;
		}
	}

	/**
	 * Encrypt the given message.
	 *
	 * @param message      Plain message to encrypt.
	 * @param from         Email from.
	 * @param to           Email to.
	 * @param cryptography The type of cryptography/encryption to use for encryption.
	 * @return Encryption validity.
	 * @throws IOException        If something went wrong with IO operations.
	 * @throws MessagingException If something went wrong with creating or updating the
	 *                            given message.
	 */
	protected abstract EKeyValidity encrypt(final MimeMessage message, final Address from, final Address to,
			final ECryptographyType cryptography) throws IOException, MessagingException;

	/**
	 * Add signature to the given message.
	 *
	 * @param message      Message to sign.
	 * @param from         Email from.
	 * @param cryptography The type of cryptography to use for signing.
	 * @return Signing validity.
	 * @throws IOException        If something went wrong with IO operations.
	 * @throws MessagingException If something went wrong with creating or updating the
	 *                            given message.
	 */
	protected abstract EKeyValidity sign(final MimeMessage message, final Address from,
			final ECryptographyType cryptography) throws IOException, MessagingException;

	/**
	 * Protect given message by encrypting some headers like subject.
	 *
	 * @param message      Message to protect.
	 * @param cryptography The type of cryptography/encryption to use for encryption.
	 * @return Protection validity.
	 * @throws IOException        If something went wrong with IO operations.
	 * @throws MessagingException If something went wrong with creating or updating the
	 *                            given message.
	 */
	protected abstract EKeyValidity protect(final MimeMessage message, final ECryptographyType cryptography)
			throws IOException, MessagingException;

	/**
	 * Create failure message for given message/address-combination.
	 *
	 * @param msgAndAddress      Original message and address.
	 * @param encryptionValidity Validity of encryption.
	 * @return Report message.
	 * @throws MessagingException If something went wrong with creating or updating the
	 *                            given message.
	 */
	protected abstract MimeMessage getFailureMessage(final MessageAndAddress msgAndAddress,
			final EKeyValidity encryptionValidity) throws MessagingException;

	/**
	 * Check if encryption is desired for given message and address. Per default
	 * returns always true.
	 * <p>
	 * This method should be re-implemented if the implementing application wants to
	 * make S/MIME/PGP encryption/signing/protecting capabilities optional for
	 * mails.
	 *
	 * @param msgAndAddress Message and address combination.
	 * @return Flag to indicate if encryption is desired.
	 */
	protected boolean isEncryptionDesired(final MessageAndAddress msgAndAddress) {
		return true;
	}

	/**
	 * Check if signing is desired for given message and address. Per default returns
	 * true unless S/Notify runs in lite mode.
	 * <p>
	 * This method should be re-implemented if the implementing application wants to
	 * make S/MIME/PGP encryption/signing/protecting capabilities optional for
	 * mails.
	 *
	 * @param msgAndAddress Message and address combination.
	 * @return Flag to indicate if signing is desired.
	 */
	protected boolean isSigningDesired(final MessageAndAddress msgAndAddress) {
		return !isLiteMode();
	}

	/**
	 * Check if protection is desired for given message and address. Per default
	 * returns true unless S/Notify runs in lite mode.
	 * <p>
	 * This method should be re-implemented if the implementing application wants to
	 * make S/MIME/PGP encryption/signing/protecting capabilities optional for
	 * mails.
	 *
	 * @param msgAndAddress Message and address combination.
	 * @return Flag to indicate if protection is desired.
	 */
	protected boolean isProtectionDesired(final MessageAndAddress msgAndAddress) {
		return !isLiteMode();
	}

	/**
	 * Return subject replacement value for given message. The subject should only
	 * be changed if activated by {@link AMailer#isProtectionDesired(MessageAndAddress)}.
	 *
	 * @param msg Original message.
	 * @return New subject for given message.
	 */
	protected String getSubjectReplacement(MimeMessage msg) {
		// Null keeps the subject during normal processing. For a REPORT, null is still passed to
		// setSubject.
		return null;
	}

	/**
	 * Check if email for given address is on block list. If it is, return the block
	 * behavior. By default <b>not</b> blocked.
	 *
	 * @param address Recipient address of email.
	 * @return The block behavior for given address.
	 */
	protected EEncryptionFailureBehavior isEmailBlocked(final Address address) {
		// Any value other than ALLOW blocks the mail when encryption is wanted and becomes its
		// failure behavior. The address may be null.
		return EEncryptionFailureBehavior.ALLOW;
	}

	@Override
	public Session getSession() {
		return session;
	}

	@Override
	public String getVersion() {
		return getProductInformation().getVersion();
	}

	/**
	 * Loaded on the first call and then cached. Every getter below follows the same pattern, so
	 * later changes to the source are not seen.
	 */
	public boolean isDisabled() {
		if (disabled == null) {
			disabled = loadDisabled();
		}
		return disabled;
	}

	/**
	 * Check if S/Notify is disabled. If it's disabled, there will be <b>no</b>
	 * encryption and signing at all and a warning is logged. Per default returns
	 * false.
	 *
	 * @return Flag indicating if S/Notify is disabled.
	 */
	protected boolean loadDisabled() {
		return false;
	}

	public boolean isFrozen() {
		if (frozen == null) {
			frozen = loadFrozen();
		}
		return frozen;
	}

	/**
	 * Check if S/Notify is frozen. If it's frozen, it will <b>not</b> perform
	 * encryption, signing etc. but handle emails as if encryption errors happened.
	 * Per default returns false. But if a licensing error occured this method
	 * should return true to indicate a licensing error.
	 *
	 * @return Flag indicating if S/Notify is frozen (= licensing issues).
	 */
	protected boolean loadFrozen() {
		return false;
	}

	public boolean isLiteMode() {
		if (liteMode == null) {
			liteMode = loadLiteMode();
		}
		return liteMode;
	}

	/**
	 * Check if S/Notify is running in 'lite' mode. If it's lite mode S/Notify will
	 * <b>not</b> perform signing and protection operations. Per default returns
	 * false.
	 *
	 * @return Flag indicating if S/Notify is running in lite mode.
	 */
	protected boolean loadLiteMode() {
		return false;
	}

	public boolean isDryRun() {
		if (dryRun == null) {
			dryRun = loadDryRun();
		}
		return dryRun;
	}

	/**
	 * Check if messages should be processed but <b>not</b> sent.
	 *
	 * @return Flag indicating if S/Notify is running in dry run mode.
	 */
	protected boolean loadDryRun() {
		return false;
	}

	public boolean isAdditionalSigningSmime() {
		if (additionalSigningSmime == null) {
			additionalSigningSmime = loadAdditionalSigningSmime();
		}
		return additionalSigningSmime;
	}

	/**
	 * Check if S/MIME messages should be signed an additional time.
	 *
	 * @return Flag indicating if S/MIME messages are signed an additional time.
	 */
	protected boolean loadAdditionalSigningSmime() {
		return false;
	}

	public boolean isAdditionalSigningPgp() {
		if (additionalSigningPgp == null) {
			additionalSigningPgp = loadAdditionalSigningPgp();
		}
		return additionalSigningPgp;
	}

	/**
	 * Check if PGP messages should be signed an additional time.
	 *
	 * @return Flag indicating if PGP messages are signed an additional time.
	 */
	protected boolean loadAdditionalSigningPgp() {
		return false;
	}

	public EEncryptionTypePriority getTypePriority() {
		if (typePriority == null) {
			typePriority = loadTypePriority();
		}
		return typePriority;
	}

	/**
	 * Return if S/MIME encryption shall be preferred before PGP encryption or the
	 * other way round.
	 *
	 * @return The cryptography to use preferred.
	 */
	protected EEncryptionTypePriority loadTypePriority() {
		return EEncryptionTypePriority.SMIME_PREFERRED;
	}

	public EEncryptionFailureBehavior getFailureBehavior() {
		if (failureBehavior == null) {
			failureBehavior = loadFailureBehavior();
		}
		return failureBehavior;
	}

	/**
	 * Return the failure behavior to use, if encryption of mail was not successful.
	 *
	 * @return The failure behavior.
	 */
	protected EEncryptionFailureBehavior loadFailureBehavior() {
		return EEncryptionFailureBehavior.ALLOW;
	}

	public ProductInformation getProductInformation() {
		if (productInformation == null) {
			productInformation = loadProductInformation();
		}
		return productInformation;
	}

	protected ProductInformation loadProductInformation() {
		ProductInformation info = new ProductInformation();
		info.setHost(ProductInformation.loadHostName());
		info.setProduct("Brilara");
		info.setVersion(ProductInformation.loadVersion());
		return info;
	}
}
