package net.brilara.snotify.atlassian.mailer;

import jakarta.activation.DataHandler;
import jakarta.mail.Address;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeSignKey;
import net.brilara.cryptography.mail.encrypt.PgpMailEncryptor;
import net.brilara.cryptography.mail.encrypt.SmimeMailEncryptor;
import net.brilara.cryptography.mail.protect.IMailHeaderProtector;
import net.brilara.cryptography.mail.protect.LegacyMailHeaderProtector;
import net.brilara.cryptography.mail.protect.Rfc822MailHeaderProtector;
import net.brilara.cryptography.mail.sign.PgpMailSigner;
import net.brilara.cryptography.mail.sign.SmimeMailSigner;
import net.brilara.cryptography.mail.visitor.ManipulateMessageVisitor;
import net.brilara.cryptography.mail.visitor.RegexVisitor;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.enums.EEncryptionFailureBehavior;
import net.brilara.snotify.atlassian.common.enums.EEncryptionTypePriority;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyProjectProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.user.IUser;
import net.brilara.snotify.atlassian.common.user.VirtualUser;
import net.brilara.snotify.atlassian.mailer.keysource.pgp.PgpEncryptionKeyManager;
import net.brilara.snotify.atlassian.mailer.keysource.pgp.PgpPublicKeyManager;
import net.brilara.snotify.atlassian.mailer.keysource.pgp.PgpSignKeyManager;
import net.brilara.snotify.atlassian.mailer.keysource.smime.SmimeEncryptionKeyManager;
import net.brilara.snotify.atlassian.mailer.keysource.smime.SmimePublicKeyManager;
import net.brilara.snotify.atlassian.mailer.keysource.smime.SmimeSignKeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base mailer that reads its switches from the application, user and project properties. It caches
 * users, keys' signers and encryptors, and the per-message encryption decision per instance.
 */
public abstract class AAtlassianMailer<T extends IUser<?>> extends AMailer {

	private static final Logger log = LoggerFactory.getLogger(AAtlassianMailer.class);

	private final ISnotifyAppProperties appProps;
	private final ISnotifyUserProperties userProps;
	private final ISnotifyProjectProperties projectProps;
	/**
	 * Holds one entry per looked-up address, including addresses without a user. The shown code
	 * never removes entries.
	 */
	private final Map<Address, T> address2UserMap = new HashMap<>();
	private boolean cachedEncryptionDesired;
	/**
	 * Holds only the last message checked, so the cache covers one message at a time.
	 */
	private MimeMessage lastCheckedMessage;
	private Pattern skipEncryptionPattern;
	private Boolean signingEnabled;
	private Boolean protectionEnabled;
	private Boolean projectSpecificEncryption;
	private Boolean defaultProjectEncryption;
	private Boolean ambiguousProjectEncryption;
	private Boolean noProjectEncryption;
	private List<String> blockedEmails;

	private SmimeMailEncryptor smimeEncryptor;
	private SmimeMailSigner smimeSigner;
	private PgpMailEncryptor pgpEncryptor;
	private PgpMailSigner pgpSigner;

	/**
	 * Instantiates a new a atlassian mailer.
	 *
	 * @param session the session
	 * @param appProps the application properties
	 * @param userProps the user properties
	 * @param projectProps the project properties
	 */
	public AAtlassianMailer(final Session session, final ISnotifyAppProperties appProps,
			final ISnotifyUserProperties userProps, final ISnotifyProjectProperties projectProps) {
		// The properties are assigned before being checked. A null argument still fails
		// construction before the version is written.
		super(session);
		this.appProps = appProps;
		this.userProps = userProps;
		this.projectProps = projectProps;
		if (appProps == null) {
			throw new IllegalArgumentException("Application Properties must not be null.");
		}
		if (userProps == null) {
			throw new IllegalArgumentException("User Properties must not be null.");
		}
		if (projectProps == null) {
			throw new IllegalArgumentException("Project Properties must not be null.");
		}
		// Every construction writes this mailer's version into the application properties.
		appProps.setString(EProperty.MAILER_VERSION, getVersion());
	}

	/**
	 * Gets the users for address.
	 *
	 * @param address the address
	 * @return the users
	 */
	protected abstract List<T> getUsers(Address address);

	/**
	 * Checks for valid key.
	 *
	 * @param user the user
	 * @param cryptography the cryptography
	 * @return true, if successful
	 */
	protected abstract boolean hasValidKey(T user, ECryptographyType cryptography);

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isEncryptionDesired(final MessageAndAddress msgAndAddress) {
		if (!super.isEncryptionDesired(msgAndAddress)) {
			return false;
		}
		// The cache is keyed by object identity, not equals(). The same MimeMessage passed once
		// per recipient runs the regex and project checks only on the first call. A different
		// message object always triggers a fresh evaluation, even if its content is identical.
		if (lastCheckedMessage == msgAndAddress.message) {
			return cachedEncryptionDesired;
		}
		lastCheckedMessage = msgAndAddress.message;
		// The && short-circuits: when the skip regex matches, project keys are never extracted or
		// looked up.
		cachedEncryptionDesired = isEncryptionDesiredBySkipRegex(lastCheckedMessage)
				&& isEncryptionDesiredByProject(lastCheckedMessage);
		return cachedEncryptionDesired;
	}

	/**
	 * Checks if is encryption desired by skip regex.
	 *
	 * @param msg the msg
	 * @return true, if is encryption desired by skip regex
	 */
	private boolean isEncryptionDesiredBySkipRegex(final MimeMessage msg) {
		if (getSkipEncryptionPattern() == null) {
			return true;
		}
		log.debug("Checking whether email should be encrypted with pattern: {}", getSkipEncryptionPattern().pattern());
		final RegexVisitor visitor = new RegexVisitor(getSkipEncryptionPattern());
		visitor.setCheckHeaders(true);
		// A failure while scanning is only logged. The decision below then rests on whatever
		// matches were collected before the failure. With none, encryption goes ahead.
		try {
			visitor.visit(msg);
		} catch (final Exception e) {
			log.error("Error checking if message with ID " + MessageUtil.getMessageId(msg)
					+ " should be encrypted. Error message: " + e.getMessage());
		}
		// A single match anywhere, headers included, is enough to skip encryption.
		if (visitor.getResult().isEmpty()) {
			log.debug("No match found in email.");
			return true;
		}
		log.info("Email will not get encrypted, because of regex matching.");
		return false;
	}

	/**
	 * Checks if is encryption desired by project.
	 *
	 * @param msg the msg
	 * @return true, if is encryption desired by project
	 */
	private boolean isEncryptionDesiredByProject(final MimeMessage msg) {
		if (!isProjectSpecificEncryption()) {
			return true;
		}
		final List<String> projectKeys = extractProjectKeys(msg);
		log.debug("Checking encryption state for project(s): {}", projectKeys);
		// No project key uses the no-project state. One key uses that project's own setting,
		// falling back to the default project state when the project has none.
		switch (projectKeys.size()) {
		case 0:
			return isNoProjectEncryption();
		case 1: {
			final String projectKey = projectKeys.get(0);
			return getProjectProps().getBoolean(EProperty.PROJECT_ENABLE_ENCRYPTION, isDefaultProjectEncryption(),
					projectKey);
		}
		default: {
			String projectKey = projectKeys.get(0);
			// Every further project is compared against the first project's effective setting.
			// Defaults count as the project's setting in this comparison.
			boolean encryptionDesired = getProjectProps().getBoolean(EProperty.PROJECT_ENABLE_ENCRYPTION,
					isDefaultProjectEncryption(), projectKey);
			// All projects must agree, otherwise the ambiguous state applies
			for (int i = 1; i < projectKeys.size(); i++) {
				projectKey = projectKeys.get(i);
				if (encryptionDesired != getProjectProps().getBoolean(EProperty.PROJECT_ENABLE_ENCRYPTION,
						isDefaultProjectEncryption(), projectKey)) {
					log.debug("Projects have different encryption settings.");
					encryptionDesired = isAmbiguousProjectEncryption();
					break;
				}
			}
			return encryptionDesired;
		}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isSigningDesired(final MessageAndAddress msgAndAddress) {
		if (!super.isSigningDesired(msgAndAddress)) {
			return false;
		}
		return isSigningEnabled();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected EKeyValidity encrypt(final MimeMessage msg, final Address from, final Address to,
			final ECryptographyType cryptography) throws IOException, MessagingException {
		final EKeyValidity validity;
		final String msgId = MessageUtil.getMessageId(msg);
		log.debug("Encrypting message: {}", msgId);
		switch (cryptography) {
		// NONE reports success without touching the message.
		case NONE:
			validity = EKeyValidity.VALID;
			break;
		case PGP:
			validity = encryptPgp(msg, from, to);
			break;
		case SMIME:
			validity = encryptSmime(msg, from, to);
			break;
		default:
			log.error("Unknonw cryptography desired: {}", cryptography);
			validity = EKeyValidity.ERROR;
			break;
		}
		// Any result other than VALID means the message was not encrypted by this call.
		if (validity != EKeyValidity.VALID) {
			log.warn("Could not encrypt message \"{}\", key validity was: {}", msgId, validity);
		}
		return validity;
	}

	/**
	 * Encrypt message with S/MIME.
	 *
	 * @param msg the msg
	 * @param from the from
	 * @param to the to
	 * @return the key validity
	 * @throws MessagingException the messaging exception
	 * @throws IOException the io exception
	 */
	private EKeyValidity encryptSmime(final MimeMessage msg, final Address from, final Address to)
			throws IOException, MessagingException {
		SmimeEncryptionKey key = getSmimeEncryptionKey(to);
		// The domain certificate is consulted only when the recipient's own key is not valid. The
		// validity returned is that of the last key tried. If no domain entry matches, it stays
		// the recipient key's validity.
		if (!key.isValid()) {
			final Address domainAddress = getMatchingDomainAddress(to);
			if (domainAddress != null) {
				key = getSmimeEncryptionKey(domainAddress);
			}
		}
		// With an invalid key, the message is returned untouched. The caller must act on the
		// returned validity to avoid sending it unencrypted.
		if (key.isValid()) {
			final SmimeMailEncryptor encryptor = getSmimeMailEncryptor();
			encryptor.setSenderPublicKey(getSmimeEncryptionSenderKey(from));
			encryptor.encryptMessage(msg, key);
		}
		return key.getKeyValidity();
	}

	/**
	 * Returns the configured domain certificate matching the domain of the given
	 * email address.
	 *
	 * @param to the address to search for
	 * @return the address to be used or null, if no match is found
	 */
	private Address getMatchingDomainAddress(final Address to) {
		final String tweakDomainCert = getAppProps().getString(EProperty.TWEAK_SMIME_DOMAIN_CERTIFICATE);
		if (tweakDomainCert == null) {
			return null;
		}
		final String toEmail = MessageUtil.getEmail(to);
		final String domain;
		try {
			domain = toEmail.substring(toEmail.indexOf('@'));
		} catch (final IndexOutOfBoundsException e) {
			log.warn("Malformed email encountered. Could not determine domain. Address: {}", to);
			return null;
		}
		// Configured addresses are separated by single spaces. The first entry ending with the
		// recipient's domain is returned. If that entry fails to parse, the loop moves on to later
		// entries.
		for (final String email : tweakDomainCert.split(" ")) {
			if (email.endsWith(domain)) {
				try {
					return new InternetAddress(email);
				} catch (final AddressException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		return null;
	}

	/**
	 * Gets the s mime mail encryptor.
	 *
	 * @return the s mime mail encryptor
	 */
	private SmimeMailEncryptor getSmimeMailEncryptor() {
		// The encryptor is built once and reused. Settings read in loadSmimeEncryptor are not
		// re-read for later messages.
		if (smimeEncryptor == null) {
			smimeEncryptor = loadSmimeEncryptor();
		}
		return smimeEncryptor;
	}

	/**
	 * Load s mime mail encryptor.
	 *
	 * @return the s mime mail encryptor
	 */
	private SmimeMailEncryptor loadSmimeEncryptor() {
		final SmimeMailEncryptor encryptor = new SmimeMailEncryptor(getSession());
		encryptor.setProductInfo(getProductInformation());
		return encryptor;
	}

	/**
	 * Gets the s mime encryption key.
	 *
	 * @param to the to
	 * @return the s mime encryption key
	 */
	protected SmimeEncryptionKey getSmimeEncryptionKey(final Address to) {
		final IUser<?> user = virtualUser(to);
		final SmimePublicKeyManager manager = new SmimePublicKeyManager(getAppProps(), getUserProps());
		return manager.getKey(user);
	}

	/**
	 * Gets the s mime encryption sender key.
	 *
	 * @param from the from
	 * @return the s mime encryption sender key
	 */
	protected SmimeEncryptionKey getSmimeEncryptionSenderKey(final Address from) {
		final String email = MessageUtil.getEmail(from);
		final SmimeEncryptionKeyManager manager = new SmimeEncryptionKeyManager(getAppProps());
		return manager.getKey(email);
	}

	/**
	 * Encrypt pgp.
	 *
	 * @param msg the msg
	 * @param from the from
	 * @param to the to
	 * @return the key validity
	 * @throws MessagingException the messaging exception
	 * @throws IOException the io exception
	 */
	private EKeyValidity encryptPgp(final MimeMessage msg, final Address from, final Address to)
			throws IOException, MessagingException {
		PgpEncryptionKey key = getPgpEncryptionKey(to);
		// The sender key is looked up even when the recipient key turns out to be invalid.
		final PgpEncryptionKey senderKey = getPgpEncryptionSenderKey(from);
		if (key.isValid()) {
			final PgpMailEncryptor encryptor = getPgpMailEncryptor();
			encryptor.setSenderPublicKey(senderKey);
			encryptor.encryptMessage(msg, key);
		}
		return key.getKeyValidity();
	}

	/**
	 * Gets the pgp mail encryptor.
	 *
	 * @return the pgp mail encryptor
	 */
	private PgpMailEncryptor getPgpMailEncryptor() {
		if (pgpEncryptor == null) {
			pgpEncryptor = loadPgpEncryptor();
		}
		return pgpEncryptor;
	}

	/**
	 * Load pgp mail encryptor.
	 *
	 * @return the pgp mail encryptor
	 */
	private PgpMailEncryptor loadPgpEncryptor() {
		final PgpMailEncryptor encryptor = new PgpMailEncryptor(getSession());
		encryptor.setProductInfo(getProductInformation());
		// The forced symmetric algorithm is read only when the encryptor is first created. A later
		// change of the property does not affect this instance.
		final Long tweakAlgorithm = getAppProps().getLong(EProperty.TWEAK_PGP_SYMMETRIC_KEY_ALGORITHM);
		if (tweakAlgorithm != null) {
			encryptor.setForceSymmetricKeyAlgorithm(tweakAlgorithm.intValue());
		}
		return encryptor;
	}

	/**
	 * Gets the p gp encryption key.
	 *
	 * @param to the to
	 * @return the p gp encryption key
	 */
	protected PgpEncryptionKey getPgpEncryptionKey(final Address to) {
		final IUser<?> user = virtualUser(to);
		final PgpPublicKeyManager manager = new PgpPublicKeyManager(getAppProps(), getUserProps());
		return manager.getKey(user);
	}

	/**
	 * Gets the p gp encryption sender key.
	 *
	 * @param from the from
	 * @return the p gp encryption sender key
	 */
	protected PgpEncryptionKey getPgpEncryptionSenderKey(final Address from) {
		final String email = MessageUtil.getEmail(from);
		final PgpEncryptionKeyManager manager = new PgpEncryptionKeyManager(getAppProps());
		return manager.getKey(email);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected EKeyValidity sign(final MimeMessage msg, final Address from, final ECryptographyType cryptography)
			throws IOException, MessagingException {
		// Re-encoding must happen before the signer runs, because it rewrites the text parts that
		// end up in the signed content.
		if (getAppProps().getBoolean(EProperty.TWEAK_SIGN_BASE64_ENCODED)) {
			try {
				enforceTextTransferEncoding(msg, "base64");
			} catch (IOException | MessagingException e) {
				throw e;
			} catch (final Exception e) {
				throw new MessagingException(e.getMessage(), e);
			}
		}
		final EKeyValidity validity;
		final String msgId = MessageUtil.getMessageId(msg);
		log.debug("Signing message: {}", msgId);
		switch (cryptography) {
		case NONE:
			validity = EKeyValidity.VALID;
			break;
		case PGP:
			validity = signPgp(msg, from);
			break;
		case SMIME:
			validity = signSmime(msg, from);
			break;
		default:
			log.error("Unknonw cryptography desired: {}", cryptography);
			validity = EKeyValidity.ERROR;
			break;
		}
		// Any result other than VALID means no signature was added. Base64 re-encoding may already
		// have been applied above.
		if (validity != EKeyValidity.VALID) {
			log.warn("Could not sign message \"{}\", key validity was: {}", msgId, validity);
		}
		return validity;
	}

	/**
	 * Sign message with S/MIME.
	 *
	 * @param msg the msg
	 * @param from the from
	 * @return the key validity
	 * @throws MessagingException the messaging exception
	 * @throws IOException the io exception
	 */
	private EKeyValidity signSmime(final MimeMessage msg, final Address from) throws IOException, MessagingException {
		final SmimeSignKey key = getSmimeSignKey(from);
		if (key.isValid()) {
			final SmimeMailSigner signer = getSmimeMailSigner();
			signer.signMessage(msg, key);
		}
		return key.getKeyValidity();
	}

	/**
	 * Gets the s mime mail signer.
	 *
	 * @return the s mime mail signer
	 */
	private SmimeMailSigner getSmimeMailSigner() {
		if (smimeSigner == null) {
			smimeSigner = loadSmimeSigner();
		}
		return smimeSigner;
	}

	/**
	 * Load s mime mail signer.
	 *
	 * @return the s mime mail signer
	 */
	private SmimeMailSigner loadSmimeSigner() {
		final SmimeMailSigner signer = new SmimeMailSigner(getSession());
		signer.setProductInfo(getProductInformation());
		// The opaque flag is fixed when the signer is first created.
		signer.setOpaque(getAppProps().getBoolean(EProperty.SIGNING_SMIME_OPAQUE));
		return signer;
	}

	/**
	 * Gets the s mime sign key.
	 *
	 * @param from the from
	 * @return the s mime sign key
	 */
	protected SmimeSignKey getSmimeSignKey(final Address from) {
		final String email = MessageUtil.getEmail(from);
		final SmimeSignKeyManager manager = new SmimeSignKeyManager(getAppProps());
		return manager.getKey(email);
	}

	/**
	 * Sign message with PGP.
	 *
	 * @param msg the msg
	 * @param from the from
	 * @return the key validity
	 * @throws MessagingException the messaging exception
	 * @throws IOException the io exception
	 */
	private EKeyValidity signPgp(final MimeMessage msg, final Address from) throws IOException, MessagingException {
		final PgpSignKey key = getPgpSignKey(from);
		if (key.isValid()) {
			final PgpMailSigner signer = getPgpMailSigner();
			signer.signMessage(msg, key);
		}
		return key.getKeyValidity();
	}

	/**
	 * Gets the pgp mail signer.
	 *
	 * @return the pgp mail signer
	 */
	private PgpMailSigner getPgpMailSigner() {
		if (pgpSigner == null) {
			pgpSigner = loadPgpSigner();
		}
		return pgpSigner;
	}

	/**
	 * Load pgp mail signer.
	 *
	 * @return the pgp mail signer
	 */
	private PgpMailSigner loadPgpSigner() {
		final PgpMailSigner signer = new PgpMailSigner(getSession());
		signer.setProductInfo(getProductInformation());
		return signer;
	}

	/**
	 * Gets the p gp sign key.
	 *
	 * @param from the from
	 * @return the p gp sign key
	 */
	protected PgpSignKey getPgpSignKey(final Address from) {
		final String email = MessageUtil.getEmail(from);
		final PgpSignKeyManager manager = new PgpSignKeyManager(getAppProps());
		return manager.getKey(email);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isProtectionDesired(final MessageAndAddress msgAndAddress) {
		if (!super.isProtectionDesired(msgAndAddress)) {
			return false;
		}
		return isProtectionEnabled();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected EKeyValidity protect(final MimeMessage msg, final ECryptographyType cryptography) throws IOException,
			MessagingException {
		final String protectionType = getAppProps().getString(EProperty.TWEAK_SUBJECT_PROTECTION_METHOD);
		log.debug("Type of mail header protector to get for {}: {}", cryptography, protectionType);
		// With no cryptography type or no configured method, headers stay unchanged and ERROR is
		// returned.
		if (cryptography == null || protectionType == null) {
			log.warn("No cryptography or protection method given. Cannot protect headers.");
			return EKeyValidity.ERROR;
		}
		IMailHeaderProtector protector;
		switch (protectionType) {
		case "protected-headers-v1":
			protector = new LegacyMailHeaderProtector();
			break;
		case "message/rfc822":
			protector = new Rfc822MailHeaderProtector();
			break;
		default:
			log.warn(
					"Unknown subject protection method specified. Email headers will not be protected. Valid methods: \"protected-headers-v1\", \"message/rfc822\"");
			protector = null;
		}
		// VALID means headers were rewritten. ERROR means the message headers were left as they
		// were.
		if (protector != null) {
			protector.protectHeaders(msg);
			return EKeyValidity.VALID;
		}
		return EKeyValidity.ERROR;
	}

	/**
	 * Enforce encoding for message and also change the old transfer encoding.
	 *
	 * @param msg the msg
	 * @param encoding the encoding
	 * @throws Exception Exception for general purposes.
	 */
	private void enforceTextTransferEncoding(final MimeMessage msg, final String encoding)
			throws Exception {
		final ManipulateMessageVisitor visitor = new ManipulateMessageVisitor() {
			{
				// The visitor is limited to text parts, so handlePart can assume getContent()
				// returns a String.
				setContentType("text/*");
			}

			@Override
			protected void handlePart(final MimePart part) throws Exception {
				final String content = (String) part.getContent();
				// The content is rebuilt from the decoded string with the part's own content type
				// before the new transfer encoding header is set. Only the header would otherwise
				// change while the body stayed as it was.
				part.setDataHandler(new DataHandler(new ByteArrayDataSource(content, part.getContentType())));
				part.setHeader("Content-Transfer-Encoding", encoding);
				// Marks the message as modified so the visitor records the change.
				setChanged(true);
			}
		};
		visitor.visit(msg);
	}

	/**
	 * Extracts the project keys from the message.
	 *
	 * @param msg the message
	 * @return the project keys found in the message
	 */
	protected abstract List<String> extractProjectKeys(final MimeMessage msg);

	/**
	 * Returns the app props.
	 *
	 * @return the app props
	 */
	public ISnotifyAppProperties getAppProps() {
		return appProps;
	}

	/**
	 * Returns the user props.
	 *
	 * @return the user props
	 */
	public ISnotifyUserProperties getUserProps() {
		return userProps;
	}

	/**
	 * Returns the project props.
	 *
	 * @return the project props
	 */
	public ISnotifyProjectProperties getProjectProps() {
		return projectProps;
	}

	/**
	 * Virtual user.
	 *
	 * @param address the address
	 * @return the iuser<?>
	 */
	@SuppressWarnings("rawtypes")
	protected IUser<?> virtualUser(final Address address) {
		IUser<?> user = getUser(address);
		if (user == null) {
			// The address must be an InternetAddress; any other Address type fails this cast.
			user = new VirtualUser((InternetAddress) address);
		}
		return user;
	}

	/**
	 * Gets the user.
	 *
	 * @param address the address
	 * @return the user
	 */
	public T getUser(final Address address) {
		if (address == null) {
			return null;
		}
		T user = address2UserMap.get(address);
		// A null result is cached too. containsKey tells a stored null apart from a missing entry,
		// so an address without any user is looked up through loadUser only once per mailer
		// instance.
		if (user == null && !address2UserMap.containsKey(address)) {
			user = loadUser(address);
			address2UserMap.put(address, user);
		}
		return user;
	}

	/**
	 * Load user.
	 *
	 * @param address the address
	 * @return the t
	 */
	protected T loadUser(final Address address) {
		final List<T> users = getUsers(address);
		final T user;
		// No user yields null, and the caller then builds a virtual user from the address. More
		// than one user is resolved by key availability.
		switch (users.size()) {
		case 0:
			user = null;
			break;
		case 1:
			user = users.get(0);
			break;
		default:
			log.warn(
					"Multiple users found for \"{}\". This might lead to unpredictable behavior of the email encryption process. Found users: {}",
					address, users);
			user = selectBestUser(users);
			// The chosen user, possibly null, is logged and then cached by getUser.
			break;
		}
		log.info("Used user for \"{}\": {}", address, user);
		return user;
	}

	/**
	 * Select best user.
	 *
	 * @param users the users
	 * @return the t
	 */
	private T selectBestUser(final Collection<T> users) {
		T user;
		// In the ONLY modes, and in the PREFERRED modes when neither type has a valid key, the
		// result is null. That null is cached like a missing user.
		switch (getTypePriority()) {
		case SMIME_ONLY:
			user = getValidKeyUser(users, ECryptographyType.SMIME);
			break;
		case SMIME_PREFERRED:
			user = getValidKeyUser(users, ECryptographyType.SMIME);
			if (user == null) {
				user = getValidKeyUser(users, ECryptographyType.PGP);
			}
			break;
		case PGP_ONLY:
			user = getValidKeyUser(users, ECryptographyType.PGP);
			break;
		case PGP_PREFERRED:
			user = getValidKeyUser(users, ECryptographyType.PGP);
			if (user == null) {
				user = getValidKeyUser(users, ECryptographyType.SMIME);
			}
			break;
		default:
			log.error("Unhandled type priority: {}", getTypePriority());
			// The list here always holds at least two users, because this method is reached only
			// from the multi-user branch, so next() has an element.
			user = users.iterator().next();
		}
		return user;
	}

	/**
	 * Gets the valid key user.
	 *
	 * @param users the users
	 * @param cryptography the cryptography
	 * @return the valid key user
	 */
	private T getValidKeyUser(final Collection<T> users, final ECryptographyType cryptography) {
		// Collection order decides between several users with a valid key: the first one wins.
		for (final T user : users) {
			if (hasValidKey(user, cryptography)) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Checks whether the email is blocked.
	 *
	 * @param address the address
	 * @return the behavior to apply for the address
	 */
	@Override
	protected EEncryptionFailureBehavior isEmailBlocked(final Address address) {
		// Suffixes are compared against the lower-cased address. The suffix list is lower-cased
		// when it is loaded, so matching ignores case.
		if (!getBlockedEmailSuffixes().isEmpty()) {
			final String email = MessageUtil.getEmail(address).toLowerCase(Locale.ROOT);
			for (final String suffix : getBlockedEmailSuffixes()) {
				if (email.endsWith(suffix)) {
					final String blockTextTweak = getAppProps()
							.getString(EProperty.TWEAK_REPORT_MESSAGE_DOMAIN_BLOCK_TEXT);
					// REPORT is returned only when a report text file is configured and readable.
					// In every other case a matching suffix yields BLOCK.
					if (blockTextTweak != null) {
						final File blockTextFile = new File(blockTextTweak);
						if (blockTextFile.canRead()) {
							return EEncryptionFailureBehavior.REPORT;
						} else {
							log.error("File \"{}\" cannot be read. A blocked email report will not be sent.",
									blockTextTweak);
						}
					}
					return EEncryptionFailureBehavior.BLOCK;
				}
			}
		}
		// The superclass decides only when no configured suffix matches.
		return super.isEmailBlocked(address);
	}

	/**
	 * Returns the list of blocked email suffixes.
	 *
	 * @return the list of blocked email suffixes
	 */
	private List<String> getBlockedEmailSuffixes() {
		// Read once per instance. Without the property the list is empty, and nothing is blocked
		// by suffix.
		if (blockedEmails == null) {
			final String suffixes = getAppProps().getString(EProperty.TWEAK_DOMAIN_BLOCK_EMAILS);
			if (suffixes == null) {
				blockedEmails = Collections.EMPTY_LIST;
			} else {
				blockedEmails = Arrays.asList(suffixes.toLowerCase(Locale.ROOT).split(" "));
				log.debug("List of blocked domains: {}", blockedEmails);
			}
		}
		return blockedEmails;
	}

	/**
	 * Gets the skip encryption pattern.
	 *
	 * @return the skip encryption pattern
	 */
	public Pattern getSkipEncryptionPattern() {
		// A null pattern is not cached. Without a regex, or with an invalid one, loading is
		// repeated on every call, and an invalid regex is logged each time.
		if (skipEncryptionPattern == null) {
			skipEncryptionPattern = loadSkipEncryptionPattern();
		}
		return skipEncryptionPattern;
	}

	/**
	 * Load skip encryption pattern.
	 *
	 * @return the pattern
	 */
	protected Pattern loadSkipEncryptionPattern() {
		final String skipEncRegex = getAppProps().getString(EProperty.TWEAK_SKIP_ENCRYPTION_REGEX);
		if (skipEncRegex != null) {
			try {
				// MULTILINE lets ^ and $ match at each line start and end, not only at the ends of
				// the scanned text.
				return Pattern.compile(skipEncRegex, Pattern.MULTILINE);
			} catch (final PatternSyntaxException e) {
				log.error("Regex pattern \"" + skipEncRegex
						+ "\" for skipping email encryption is not a valid regex. Error message: " + e.getMessage(), e);
				return null;
			}
		}
		return null;
	}

	/**
	 * Checks if is project specific encryption.
	 *
	 * @return true, if is project specific encryption
	 */
	public boolean isProjectSpecificEncryption() {
		// The first read is kept for the life of this instance. Later property changes need a new
		// mailer.
		if (projectSpecificEncryption == null) {
			projectSpecificEncryption = loadProjectSpecificEncryption();
		}
		return projectSpecificEncryption;
	}

	/**
	 * Load project specific encryption.
	 *
	 * @return true, if successful
	 */
	protected boolean loadProjectSpecificEncryption() {
		return getAppProps().getBoolean(EProperty.ENABLE_PROJECT_SPECIFIC_ENCRYPTION);
	}

	/**
	 * Checks if is default project encryption.
	 *
	 * @return true, if is default project encryption
	 */
	public boolean isDefaultProjectEncryption() {
		if (defaultProjectEncryption == null) {
			defaultProjectEncryption = loadDefaultProjectEncryption();
		}
		return defaultProjectEncryption;
	}

	/**
	 * Load default project encryption.
	 *
	 * @return true, if successful
	 */
	protected boolean loadDefaultProjectEncryption() {
		return getAppProps().getBoolean(EProperty.DEFAULT_PROJECT_ENCRYPTION_STATE);
	}

	/**
	 * Checks if is ambiguous project encryption.
	 *
	 * @return true, if is ambiguous project encryption
	 */
	public boolean isAmbiguousProjectEncryption() {
		if (ambiguousProjectEncryption == null) {
			ambiguousProjectEncryption = loadAmbiguousProjectEncryption();
		}
		return ambiguousProjectEncryption;
	}

	/**
	 * Load ambiguous project encryption.
	 *
	 * @return true, if successful
	 */
	protected boolean loadAmbiguousProjectEncryption() {
		return getAppProps().getBoolean(EProperty.AMBIGUOUS_PROJECT_ENCRYPTION_STATE);
	}

	/**
	 * Checks if is no project encryption.
	 *
	 * @return true, if is no project encryption
	 */
	public boolean isNoProjectEncryption() {
		if (noProjectEncryption == null) {
			noProjectEncryption = loadNoProjectEncryption();
		}
		return noProjectEncryption;
	}

	/**
	 * Load no project encryption.
	 *
	 * @return true, if successful
	 */
	protected boolean loadNoProjectEncryption() {
		return getAppProps().getBoolean(EProperty.NO_PROJECT_ENCRYPTION_STATE);
	}

	/**
	 * Checks if is signing enabled.
	 *
	 * @return true, if is signing enabled
	 */
	public boolean isSigningEnabled() {
		if (signingEnabled == null) {
			signingEnabled = loadSigningEnabled();
		}
		return signingEnabled;
	}

	/**
	 * Load signing enabled.
	 *
	 * @return true, if successful
	 */
	protected boolean loadSigningEnabled() {
		return getAppProps().getBoolean(EProperty.SIGNING_ENABLED);
	}

	/**
	 * Checks if is protection enabled.
	 *
	 * @return true, if is protection enabled
	 */
	public boolean isProtectionEnabled() {
		if (protectionEnabled == null) {
			protectionEnabled = loadProtectionEnabled();
		}
		return protectionEnabled;
	}

	/**
	 * Load protection enabled.
	 *
	 * @return true, if successful
	 */
	protected boolean loadProtectionEnabled() {
		return getAppProps().getBoolean(EProperty.SUBJECT_PROTECTION);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean loadAdditionalSigningPgp() {
		return getAppProps().getBoolean(EProperty.TWEAK_PGP_ADDITIONAL_SIGN);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean loadAdditionalSigningSmime() {
		return getAppProps().getBoolean(EProperty.TWEAK_SMIME_ADDITIONAL_SIGN);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean loadDisabled() {
		return getAppProps().getBoolean(EProperty.DISABLE_SNOTIFY);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean loadFrozen() {
		return getAppProps().getBoolean(EProperty.FREEZE_SNOTIFY);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean loadLiteMode() {
		return getAppProps().getBoolean(EProperty.LITE_MODE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean loadDryRun() {
		return getAppProps().getBoolean(EProperty.TWEAK_DRY_RUN_MAILER);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected EEncryptionFailureBehavior loadFailureBehavior() {
		return getAppProps().getEnum(EProperty.ENCRYPTION_FAILURE_BEHAVIOR, EEncryptionFailureBehavior.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected EEncryptionTypePriority loadTypePriority() {
		return getAppProps().getEnum(EProperty.ENCRYPTION_TYPE_PRIORITY, EEncryptionTypePriority.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getSubjectReplacement(final MimeMessage msg) {
		String replacement = null;
		// Subject protection is read from the properties on every call here, unlike the cached
		// flag used by isProtectionEnabled.
		if (getAppProps().getBoolean(EProperty.SUBJECT_PROTECTION)) {
			final String method = getAppProps().getString(EProperty.TWEAK_SUBJECT_PROTECTION_METHOD);
			// An explicitly configured replacement always wins. The method-specific default
			// applies only when none is set. An unknown method yields null, meaning no
			// replacement.
			replacement = getAppProps().getString(EProperty.TWEAK_SUBJECT_PROTECTION_REPLACEMENT);
			if (replacement == null && method != null) {
				switch (method) {
				case "protected-headers-v1":
					replacement = "...";
					break;
				case "message/rfc822":
					replacement = "(hidden)";
					break;
				default:
					log.warn(
							"Unknown subject protection method specified. Email subject will not be protected. Valid methods: \"protected-headers-v1\", \"message/rfc822\"");
				}
			}
		}
		return replacement;
	}

}
