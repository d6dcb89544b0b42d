/*
 * Adapts the generic Atlassian mailer to Jira by supplying the hooks the base class calls: user
 * lookup by address, key validity per cryptography type, S/MIME key retrieval, project-key
 * extraction, localized failure mails, extra reasons to skip encryption, and a subject replacement
 * that can keep the mail prefix and issue key. Several of these hooks call getBaseUrl, which feeds
 * the regexes and extractors that find issue and project references in a message. Both issue and
 * project keys go through extractKeys, which turns extractor failures into an empty list.
 * getSubjectIssue then picks one issue key by matching the extracted keys against the subject.
 */
package net.brilara.snotify.jira.mailer;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.mail.server.SMTPMailServer;

import jakarta.mail.Address;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.mail.visitor.RegexVisitor;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.version.ProductInformation;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.enums.EEncryptionFailureBehavior;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyProjectProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.user.IUser;
import net.brilara.snotify.atlassian.mailer.AAtlassianMailKeyExtractor;
import net.brilara.snotify.atlassian.mailer.AAtlassianMailer;
import net.brilara.snotify.atlassian.mailer.MessageAndAddress;
import net.brilara.snotify.atlassian.mailer.keysource.pgp.PgpPublicKeyManager;
import net.brilara.snotify.jira.common.JiraConstants;
import net.brilara.snotify.jira.common.JiraUser;
import net.brilara.snotify.jira.common.SnotifyI18n;
import net.brilara.snotify.jira.mailer.keysource.smime.JiraSmimeKeyManager;
import net.brilara.snotify.jira.mailer.util.MessageBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraMailer extends AAtlassianMailer<JiraUser> {

	private static final Logger log = LoggerFactory.getLogger(JiraMailer.class);

	/**
	 * Placeholders in the subject replacement pattern; replacePrefix and replaceTicket substitute
	 * them, and a placeholder that cannot be resolved becomes the empty string.
	 */
	private static final String PREFIX_REPLACEMENT = "%PREFIX%";
	private static final String TICKET_REPLACEMENT = "%TICKET%";

	public JiraMailer(final Session session, final ISnotifyAppProperties appProps, final ISnotifyUserProperties userProps,
			final ISnotifyProjectProperties projectProps) {
		super(session, appProps, userProps, projectProps);
	}

	@Override
	protected ProductInformation loadProductInformation() {
		return JiraConstants.PRODUCT_INFORMATION;
	}

	/**
	 * Builds the notice sent in place of the plain mail. The locale comes from the recipient's
	 * Jira user when one is found, otherwise from the locale manager for the id "-1". ERROR
	 * validity yields the internal-error mail. Any other validity yields the missing-key mail,
	 * whose PGP and S/MIME edit options come from the service-portal properties when isJsmCustomer
	 * is true and from the general ones otherwise.
	 */
	@Override
	protected MimeMessage getFailureMessage(MessageAndAddress msgAndAddress, EKeyValidity validity)
			throws MessagingException {
		I18nHelper i18nHelper;
		final JiraUser user = getUser(msgAndAddress.address);
		if (user != null) {
			log.debug("Getting locale for user: {}", user);
			i18nHelper = ComponentAccessor.getI18nHelperFactory().getInstance(user.getActualUser());
		} else {
			log.debug("Getting default locale.");
			final Locale locale = ComponentAccessor.getLocaleManager().getLocale("-1");
			i18nHelper = ComponentAccessor.getI18nHelperFactory().getInstance(locale);
		}
		log.debug("Used locale for address \"{}\": {}", msgAndAddress.address, i18nHelper.getLocale());

		final SnotifyI18n i18n = new SnotifyI18n(i18nHelper);

		// The additional text, replacement text and link setting apply to both mail kinds; the
		// encryption type and edit options are set only for the missing-key mail.
		final MessageBuilder builder = new MessageBuilder(msgAndAddress.message, i18n, getBaseUrl());
		builder.additional(getAppProps().getString(EProperty.TWEAK_REPORT_MESSAGE_ADDITIONAL_TEXT));
		builder.replace(getReplacementFailureMessage(msgAndAddress.address));
		builder.showLink(getAppProps().getBoolean(EProperty.REPORT_MESSAGE_SHOW_LINK));

		if (validity == EKeyValidity.ERROR) {
			return builder.buildInternalErrorInfoMail();
		} else {
			final boolean jsmCustomer = isJsmCustomer(msgAndAddress.message);
			builder.encryptionType(getTypePriority());
			builder.jsmCustomer(jsmCustomer);
			builder.editPgpInfo(getAppProps().getBoolean(
					jsmCustomer ? EProperty.ALLOW_JSD_PGP_PUBLIC_KEY_OVERWRITE : EProperty.ALLOW_PGP_PUBLIC_KEY_OVERWRITE));
			builder.editSmimeInfo(
					getAppProps().getBoolean(jsmCustomer ? EProperty.ALLOW_JSD_SMIME_CERTIFICATE_OVERWRITE
							: EProperty.ALLOW_SMIME_CERTIFICATE_OVERWRITE));
			return builder.buildMissingKeyInfoMail();
		}
	}

	/**
	 * The domain-block text is used only when the address's failure behavior is REPORT and that
	 * text is configured; in every other case the general replace text is returned.
	 */
	private String getReplacementFailureMessage(final Address address) {
		if ((isEmailBlocked(address) == EEncryptionFailureBehavior.REPORT)
				&& getAppProps().hasKey(EProperty.TWEAK_REPORT_MESSAGE_DOMAIN_BLOCK_TEXT)) {
			return getAppProps().getString(EProperty.TWEAK_REPORT_MESSAGE_DOMAIN_BLOCK_TEXT);
		} else {
			return getAppProps().getString(EProperty.TWEAK_REPORT_MESSAGE_REPLACE_TEXT);
		}
	}

	/**
	 * True only when the message has at least one link starting with the base URL and every such
	 * link contains the customer portal path. A link starts at the start of the text or after a
	 * quote or whitespace, and runs to the next quote or whitespace. With base URL B, a body
	 * linking only to B/servicedesk/customer/portal/2 gives true, but an added link to
	 * B/browse/X-1 gives false. A failing visit also gives false.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private boolean isJsmCustomer(final MimeMessage msg) {
		final Pattern pattern = Pattern.compile("(?:^|[\"\\s])(" + getBaseUrl() + "[^\"\\s]+)");
		final RegexVisitor visitor = new RegexVisitor(pattern);
		try {
			visitor.visit(msg);
		} catch (final Exception e) {
			log.error("Could not check if message is for a Service Manager Customer. Error message: " + e.getMessage(),
					e);
			return false;
		}

		// The visitor's result is untyped, so it is cast to a list of match results; this cast is
		// what the suppressed warnings cover.
		final List<MatchResult> matches = (List) visitor.getResult();
		if (matches.isEmpty()) {
			return false;
		}
		for (final MatchResult match : matches) {
			if (!match.group().contains("servicedesk/customer/portal")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Looks up the key for the user that virtualUser returns for the address, using a new key
	 * manager built from the current app and user properties.
	 */
	@Override
	protected SmimeEncryptionKey getSmimeEncryptionKey(final Address to) {
		final IUser<?> user = virtualUser(to);
		final JiraSmimeKeyManager manager = new JiraSmimeKeyManager(getAppProps(), getUserProps());
		return manager.getKey(user);
	}

	/**
	 * With zero or one extracted project key the list is returned unchanged. With several, the
	 * issue referenced in the subject decides: if it exists, only its project's key is returned.
	 * If no subject issue is found, or the issue does not exist, all extracted keys are returned.
	 * For example, keys [ABC, XYZ] and an existing subject issue XYZ-7 give [XYZ].
	 */
	@Override
	protected List<String> extractProjectKeys(final MimeMessage msg) {
		final String baseUrl = getBaseUrl();
		log.debug("Extracting project keys.");
		final JiraMailProjectExtractor extractor = new JiraMailProjectExtractor(baseUrl);
		final List<String> keys = extractKeys(msg, extractor);

		if (keys.size() <= 1) {
			return keys;
		}

		final String issueId = getSubjectIssue(msg, baseUrl);
		if (issueId != null) {
			final MutableIssue issue = ComponentAccessor.getIssueManager().getIssueByCurrentKey(issueId);
			if (issue != null) {
				final String projectKey = issue.getProjectObject().getKey();
				log.debug("Issue with ID {} belongs to project: {}", issueId, projectKey);
				return Collections.singletonList(projectKey);
			} else {
				log.debug("Issue with ID {} does not exist.", issueId);
			}
		}

		return keys;
	}

	@Override
	protected List<JiraUser> getUsers(final Address address) {
		return JiraUser.lookupUsers(address);
	}

	/**
	 * NONE never counts as having a valid key. PGP and SMIME ask a new key manager for the user's
	 * key and report whether it is valid. Any other constant is logged and treated as invalid.
	 */
	@Override
	protected boolean hasValidKey(final JiraUser user, final ECryptographyType cryptography) {
		switch (cryptography) {
			case NONE:
				return false;
			case PGP:
				return new PgpPublicKeyManager(getAppProps(), getUserProps()).getKey(user).isValid();
			case SMIME:
				return new JiraSmimeKeyManager(getAppProps(), getUserProps()).getKey(user).isValid();
			default:
				log.error("Unhandled cryptography: {}", cryptography);
				return false;
		}
	}

	/**
	 * Encryption is desired only if the base check and both Jira-specific checks pass; the checks
	 * run in this order and stop at the first one that declines.
	 */
	@Override
	protected boolean isEncryptionDesired(final MessageAndAddress msgAndAddress) {
		if (!super.isEncryptionDesired(msgAndAddress)) {
			return false;
		}
		if (!isEncryptionDesiredWhitelistGroup(msgAndAddress)) {
			return false;
		}
		if (!isEncryptionDesiredPasswordResetMail(msgAndAddress)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns false, which skips encryption, only when a whitelist group is configured, the
	 * address maps to a user, the group exists and the user is a member. A group that does not
	 * exist is logged and treated as if no group were set.
	 */
	private boolean isEncryptionDesiredWhitelistGroup(final MessageAndAddress msgAndAddress) {
		final String whitelistUserGroup = getAppProps().getString(EProperty.WHITELIST_USER_GROUP);
		if (whitelistUserGroup != null) {
			final JiraUser user = getUser(msgAndAddress.address);
			if (user != null) {
				final GroupManager manager = ComponentAccessor.getGroupManager();
				if (manager.groupExists(whitelistUserGroup)) {
					final boolean member = manager.isUserInGroup(user.getActualUser(), whitelistUserGroup);
					log.debug("User {} is in group {}: {}", user, whitelistUserGroup, member);
					return !member;
				} else {
					log.warn("Group {} does not exist.", whitelistUserGroup);
				}
			}
		}
		return true;
	}

	/**
	 * When password reset mails are not allowed, this check never blocks encryption. Otherwise a
	 * message that the detector classifies as a password reset mail returns false.
	 */
	private boolean isEncryptionDesiredPasswordResetMail(final MessageAndAddress msgAndAddress) {
		if (!getAppProps().getBoolean(EProperty.ALLOW_PASSWORD_RESET_MAIL)) {
			return true;
		}
		final IgnoreEncryptionDetector detector = new IgnoreEncryptionDetector(getBaseUrl());
		final boolean ignoreEncryption = detector.isIgnoreEncryptionEmail(msgAndAddress.message);
		log.debug("Message with ID \"{}\" is considered a 'password reset email': {}",
				MessageUtil.getMessageId(msgAndAddress.message), ignoreEncryption);
		return !ignoreEncryption;
	}

	/**
	 * Acts only when the base class supplies a replacement and the keep-id property is set. With
	 * no tweak pattern, the base replacement is preceded by the prefix and the issue key in
	 * parentheses. For example, prefix "[J]", subject issue "ABC-12" and base "Encrypted" give
	 * "[J] (ABC-12) Encrypted". With no issue found, the empty parentheses and their leading space
	 * are removed, giving "[J] Encrypted".
	 */
	@Override
	protected String getSubjectReplacement(final MimeMessage msg) {
		String replacement = super.getSubjectReplacement(msg);
		if ((replacement != null) && getAppProps().getBoolean(EProperty.SUBJECT_PROTECTION_KEEP_ID)) {
			if (getAppProps().getString(EProperty.TWEAK_SUBJECT_PROTECTION_REPLACEMENT) == null) {
				replacement = PREFIX_REPLACEMENT + " (" + TICKET_REPLACEMENT + ") " + replacement;
			}
			log.debug("Subject replacement pattern: {}", replacement);
			replacement = replacePrefix(replacement);
			replacement = replaceTicket(msg, replacement);
			replacement = replacement.replace(" ()", "");
		}
		return replacement;
	}

	/**
	 * The indexOf check skips the server lookup when the placeholder is absent. Without a default
	 * SMTP server the placeholder is dropped and an error logged; a null server prefix also
	 * becomes empty.
	 */
	private String replacePrefix(final String replacement) {
		final int index = replacement.indexOf(PREFIX_REPLACEMENT);
		if (index == -1) {
			return replacement;
		}
		final SMTPMailServer server = ComponentAccessor.getMailServerManager().getDefaultSMTPMailServer();
		if (server == null) {
			log.error("No default SMTP server configured.");
			return replacement.replace(PREFIX_REPLACEMENT, "");
		}
		final String prefix = server.getPrefix();
		log.debug("Used Prefix of default SMPT server: {}", prefix);
		return replacement.replace(PREFIX_REPLACEMENT, prefix == null ? "" : prefix);
	}

	/**
	 * Fills in the issue key that getSubjectIssue finds in the subject, or nothing when none
	 * matches.
	 */
	private String replaceTicket(final MimeMessage msg, final String replacement) {
		final int index = replacement.indexOf(TICKET_REPLACEMENT);
		if (index == -1) {
			return replacement;
		}
		log.debug("Extracting primary issue key.");
		final String baseUrl = getBaseUrl();
		final String issueId = getSubjectIssue(msg, baseUrl);
		return replacement.replace(TICKET_REPLACEMENT, issueId == null ? "" : issueId);
	}

	/**
	 * Candidate keys come from the issue extractor run over the whole message; only the subject
	 * decides which of them is chosen.
	 */
	private String getSubjectIssue(final MimeMessage msg, final String baseUrl) {
		final JiraMailIssueExtractor extractor = new JiraMailIssueExtractor(baseUrl);
		final List<String> keys = extractKeys(msg, extractor);

		String subject = null;
		try {
			subject = msg.getSubject();
		} catch (final MessagingException e) {
			log.error("Could not get subject from email. Error message: " + e.getMessage(), e);
		}
		log.debug("Looking for issue reference in subject: {}", subject);

		// The result is the first extracted key that appears in the subject not followed by a
		// digit (so "ABC-1" does not match "ABC-12"), in the extractor's iteration order. If the
		// subject cannot be read, the result is null.
		String issueId = null;
		if (subject != null) {
			for (final String key : keys) {
				// Quoting makes any special characters in the key match literally; the lookahead
				// stops "ABC-1" from matching inside "ABC-12".
				if (Pattern.compile(Pattern.quote(key) + "(?!\\d)").matcher(subject).find()) {
					issueId = key;
					break;
				}
			}
		}

		log.debug("Issue ID from subject: {}", issueId);
		return issueId;
	}

	/**
	 * Any exception from the extractor is logged and replaced by an empty set, so callers always
	 * get a list, possibly empty, in the set's iteration order.
	 */
	private List<String> extractKeys(final MimeMessage msg, final AAtlassianMailKeyExtractor extractor) {
		final String msgId = MessageUtil.getMessageId(msg);

		Set<String> keys;
		try {
			keys = extractor.getKeys(msg);
		} catch (final Exception e) {
			log.error("Could not extract keys for message with ID \"" + msgId + "\". Error message: " + e.getMessage(),
					e);
			keys = Collections.emptySet();
		}
		log.debug("Reference(s) found in message with ID \"{}\": {}", msgId, keys);

		return new ArrayList<String>(keys);
	}

	/**
	 * Read from Jira's application properties on each call rather than stored in a field.
	 */
	private String getBaseUrl() {
		return ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
	}
}
