/*
 * Adapts the shared Atlassian mailer to Confluence by resolving recipients to Confluence users,
 * checking their PGP or S/MIME keys, deciding per message whether encryption is wanted, and
 * building localized notices when a key is missing or an error occurs. Space and page references
 * are pulled out of outgoing mail by URL extractors that work against the site base URL. When
 * several spaces are referenced, the subject is matched against space names and then page titles
 * to pick one. That single space key also feeds the subject replacement, which fills %PREFIX% from
 * the default SMTP server and %SPACE% from the key.
 */
package net.brilara.snotify.confluence.mailer;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;

import jakarta.mail.Address;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.version.ProductInformation;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.enums.EEncryptionFailureBehavior;
import net.brilara.snotify.atlassian.common.enums.EEncryptionTypePriority;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyProjectProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.user.IUser;
import net.brilara.snotify.atlassian.mailer.AAtlassianMailKeyExtractor;
import net.brilara.snotify.atlassian.mailer.AAtlassianMailer;
import net.brilara.snotify.atlassian.mailer.MessageAndAddress;
import net.brilara.snotify.atlassian.mailer.keysource.pgp.PgpPublicKeyManager;
import net.brilara.snotify.confluence.common.ConfluenceConstants;
import net.brilara.snotify.confluence.common.ConfluenceUser;
import net.brilara.snotify.confluence.common.SnotifyI18n;
import net.brilara.snotify.confluence.mailer.extractor.ConfluenceMailPageIdExtractor;
import net.brilara.snotify.confluence.mailer.extractor.ConfluenceMailSpaceExtractor;
import net.brilara.snotify.confluence.mailer.keysource.smime.ConfluenceSmimeKeyManager;
import net.brilara.snotify.confluence.mailer.service.permission.ContentService;
import net.brilara.snotify.confluence.mailer.service.permission.SpaceService;
import net.brilara.snotify.confluence.mailer.util.MessageBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceMailer extends AAtlassianMailer<ConfluenceUser> {

	private static final Logger log = LoggerFactory.getLogger(ConfluenceMailer.class);

	/**
	 * Placeholders in the subject replacement pattern; replacePrefix and replaceSpace substitute
	 * them, and an empty substitution can leave " ()" behind, which getSubjectReplacement strips.
	 */
	private static final String PREFIX_REPLACEMENT = "%PREFIX%";
	private static final String SPACE_REPLACEMENT = "%SPACE%";

	public ConfluenceMailer(Session session, ISnotifyAppProperties appProps, ISnotifyUserProperties userProps, ISnotifyProjectProperties spaceProps) {
		super(session, appProps, userProps, spaceProps);
	}

	@Override
	protected ProductInformation loadProductInformation() {
		return ConfluenceConstants.PRODUCT_INFORMATION;
	}

	/**
	 * Builds the notice sent instead of the original mail. The locale comes from the recipient's
	 * Confluence user, or from the site default when the address maps to no user.
	 */
	@Override
	protected MimeMessage getFailureMessage(final MessageAndAddress msgAndAddress, final EKeyValidity validity) throws MessagingException {
		ConfluenceUser user = getUser(msgAndAddress.address);
		final LocaleManager localeManager = ComponentLocator.getComponent(LocaleManager.class);

		final Locale locale;
		if (user != null) {
			log.debug("Getting locale for user: {}", user);
			locale = localeManager.getLocale(user.getActualUser());
		} else {
			log.debug("Getting default locale.");
			locale = localeManager.getSiteDefaultLocale();
		}
		log.debug("Used locale for address \"{}\": {}", msgAndAddress.address, locale);

		final I18NBean i18nBean = ComponentLocator.getComponent(I18NBeanFactory.class).getI18NBean(locale);
		final SnotifyI18n i18n = new SnotifyI18n(i18nBean, locale);

		MessageBuilder builder = new MessageBuilder(msgAndAddress.message, getSession(), i18n, getBaseUrl());
		builder.additional(getAppProps().getString(EProperty.TWEAK_REPORT_MESSAGE_ADDITIONAL_TEXT));
		builder.replace(getReplacementFailureMessage(msgAndAddress.address));
		builder.showLink(getAppProps().getBoolean(EProperty.REPORT_MESSAGE_SHOW_LINK));
		// ERROR validity returns an internal-error mail early, so the encryption type and key-edit
		// options are set only for the missing-key mail.
		if (validity == EKeyValidity.ERROR) {
			return builder.buildInternalErrorInfoMail();
		}

		final EEncryptionTypePriority type = getTypePriority();
		builder.encryptionType(type);
		builder.editPgpInfo(getAppProps().getBoolean(EProperty.ALLOW_PGP_PUBLIC_KEY_OVERWRITE));
		builder.editSmimeInfo(getAppProps().getBoolean(EProperty.ALLOW_SMIME_CERTIFICATE_OVERWRITE));
		return builder.buildMissingKeyInfoMail();
	}

	private String getReplacementFailureMessage(Address address) {
		// The domain-block text is used only when the address's failure behavior is REPORT and
		// that text is configured; otherwise the general replace text is returned.
		if (isEmailBlocked(address) == EEncryptionFailureBehavior.REPORT && getAppProps().hasKey(EProperty.TWEAK_REPORT_MESSAGE_DOMAIN_BLOCK_TEXT)) {
			return getAppProps().getString(EProperty.TWEAK_REPORT_MESSAGE_DOMAIN_BLOCK_TEXT);
		}
		return getAppProps().getString(EProperty.TWEAK_REPORT_MESSAGE_REPLACE_TEXT);
	}

	@Override
	protected SmimeEncryptionKey getSmimeEncryptionKey(final Address to) {
		IUser<?> user = virtualUser(to);
		// A new key manager is built on every call, so the key is looked up afresh for each
		// recipient.
		ConfluenceSmimeKeyManager manager = new ConfluenceSmimeKeyManager(getAppProps(), getUserProps());
		return manager.getKey(user);
	}

	/**
	 * Returns the space keys referenced by the message, narrowed to one where possible. Lookups
	 * run as the To recipient's Confluence user, or as null when none is found.
	 */
	@Override
	protected List<String> extractProjectKeys(final MimeMessage msg) {
		Optional<ConfluenceUser> confUser = ConfluenceUser.lookupUser(MessageUtil.getTo(msg).orElse(null));
		com.atlassian.confluence.user.ConfluenceUser user = confUser.isPresent() ? confUser.get().getAsConfluenceUser() : null;
		List<String> keys = extractSpaceKeys(msg, user);
		// Zero or one key needs no disambiguation and is returned as found.
		if (keys.size() <= 1) return keys;

		String subject = null;
		try {
			subject = msg.getSubject();
		} catch (MessagingException e) {
			log.error("Could not get subject from email. Error message: " + e.getMessage(), e);
		}
		log.debug("Looking for space and/or page references in subject: {}", subject);
		// With several keys, a space whose name occurs in the subject wins first, then the space
		// of a page whose title occurs in it. If neither matches, or the subject cannot be read,
		// all keys are returned.
		if (subject != null) {
			SpaceService spaceService = new SpaceService(user);
			Space space = getSpaceFromSubject(subject, keys, spaceService);
			if (space != null) return Collections.singletonList(space.getKey());

			ContentService contentService = new ContentService(user);
			Content page = getPageFromSubject(subject, extractPageKeys(msg, user), contentService);
			if (page != null) return Collections.singletonList(page.getSpace().getKey());
		}
		return keys;
	}

	@Override
	protected List<ConfluenceUser> getUsers(Address address) {
		return ConfluenceUser.lookupUsers(address);
	}

	@Override
	protected boolean hasValidKey(ConfluenceUser user, ECryptographyType cryptography) {
		// NONE never counts as a valid key, and an unhandled type is logged and also yields false.
		switch (cryptography) {
			case NONE:
				return false;
			case PGP:
				return new PgpPublicKeyManager(getAppProps(), getUserProps()).getKey(user).isValid();
			case SMIME:
				return new ConfluenceSmimeKeyManager(getAppProps(), getUserProps()).getKey(user).isValid();
			default:
				log.error("Unhandled cryptography: {}", cryptography);
		}
		return false;
	}

	@Override
	protected boolean isEncryptionDesired(MessageAndAddress msgAndAddress) {
		// All three checks must pass; the first false skips the remaining checks.
		if (!super.isEncryptionDesired(msgAndAddress)) return false;
		if (!isEncryptionDesiredWhitelistGroup(msgAndAddress)) return false;
		if (!isEncryptionDesiredPasswordResetMail(msgAndAddress)) return false;
		return true;
	}

	/**
	 * Returns false, meaning no encryption, only when a whitelist group is configured, the address
	 * maps to a user, the group exists and the user is a member. A missing group, an unknown user
	 * or a lookup error all give true, so encryption stays on.
	 */
	private boolean isEncryptionDesiredWhitelistGroup(MessageAndAddress msgAndAddress) {
		final String whitelistUserGroup = getAppProps().getString(EProperty.WHITELIST_USER_GROUP);
		if (whitelistUserGroup != null) {
			ConfluenceUser user = getUser(msgAndAddress.address);
			if (user != null) {
				GroupManager manager = ComponentLocator.getComponent(GroupManager.class);
				try {
					Group group = manager.getGroup(whitelistUserGroup);
					if (group == null) {
						log.warn("Group {} does not exist.", whitelistUserGroup);
						return true;
					}
					boolean member = manager.hasMembership(group, user.getActualUser());
					log.debug("User {} is in group {}: {}", user, group, member);
					return !member;
				} catch (EntityException e) {
					log.error("Could not check if user " + user + " is in group " + whitelistUserGroup + ". Error message: " + e.getMessage(), e);
					return true;
				}
			}
		}
		return true;
	}

	private boolean isEncryptionDesiredPasswordResetMail(MessageAndAddress msgAndAddress) {
		// With the option off, every message passes this check; with it on, a message the detector
		// recognizes as a reset or signup mail is sent unencrypted.
		if (!getAppProps().getBoolean(EProperty.ALLOW_PASSWORD_RESET_MAIL)) {
			return true;
		}
		boolean ignoreEncryption = new IgnoreEncryptionDetector(getBaseUrl()).isIgnoreEncryptionEmail(msgAndAddress.message);
		log.debug("Message with ID \"{}\" is considered a 'password reset email': {}", MessageUtil.getMessageId(msgAndAddress.message), ignoreEncryption);
		return !ignoreEncryption;
	}

	@Override
	protected String getSubjectReplacement(final MimeMessage msg) {
		String replacement = super.getSubjectReplacement(msg);
		// Placeholders are filled only when the base replacement exists and keep-ID is on. Without
		// a custom pattern, the text is wrapped as "%PREFIX% (%SPACE%) text".
		if (replacement != null && getAppProps().getBoolean(EProperty.SUBJECT_PROTECTION_KEEP_ID)) {
			if (getAppProps().getString(EProperty.TWEAK_SUBJECT_PROTECTION_REPLACEMENT) == null) replacement = PREFIX_REPLACEMENT + " (" + SPACE_REPLACEMENT + ") " + replacement;
			log.debug("Subject replacement pattern: {}", replacement);

			replacement = replacePrefix(replacement);
			replacement = replaceSpace(msg, replacement);

			// Example: with prefix "[Wiki]" and one key DOC the result is "[Wiki] (DOC) text";
			// with no single key, "[Wiki] () text" becomes "[Wiki] text".
			replacement = replacement.replace(" ()", "");
		}
		return replacement;
	}

	private String replacePrefix(String replacement) {
		int index = replacement.indexOf(PREFIX_REPLACEMENT);
		if (index == -1) return replacement;

		// Both a missing default SMTP server and a null prefix turn the placeholder into an empty
		// string.
		SMTPMailServer server = ComponentLocator.getComponent(MailServerManager.class).getDefaultSMTPMailServer();
		if (server == null) {
			log.error("No default SMTP server configured.");
			return replacement.replace(PREFIX_REPLACEMENT, "");
		}
		String prefix = server.getPrefix();
		log.debug("Used Prefix of default SMPT server: {}", prefix);
		prefix = prefix == null ? "" : prefix;
		return replacement.replace(PREFIX_REPLACEMENT, prefix);
	}

	private String replaceSpace(final MimeMessage msg, String replacement) {
		if (replacement.indexOf(SPACE_REPLACEMENT) == -1) return replacement;
		// Calls extractProjectKeys again, so several spaces are resolved by the same subject
		// matching. The placeholder is filled only when exactly one key remains.
		List<String> keys = extractProjectKeys(msg);
		return replacement.replace(SPACE_REPLACEMENT, (keys.size() == 1) ? keys.get(0) : "");
	}

	private Space getSpaceFromSubject(final String subject, final Collection<String> keys, final SpaceService service) {
		if (!keys.isEmpty()) {
			// Fetches every space for the keys in one page sized to the key count. Returns the
			// first one, in response order, whose name is a substring of the subject.
			final SimplePageRequest request = new SimplePageRequest(0, keys.size());
			PageResponse<Space> response = service.get(s -> s.find().withKeys(keys.toArray(new String[keys.size()])).fetchMany(request));
			for (final Space space : response) {
				log.trace("Space for key {}: {}", space.getKey(), space.getName());
				if (subject.contains(space.getName())) return space;
			}
		}
		return null;
	}

	private Content getPageFromSubject(final String subject, Collection<String> keys, final ContentService service) {
		if (!keys.isEmpty()) {
			// The space is expanded so the caller can read the matching page's space key. Page IDs
			// from the message are converted to ContentIds, and the first page whose title occurs
			// in the subject wins.
			Expansion spaceExpansion = new Expansion("space");
			List<ContentId> pageIds = keys.stream().map(ContentId::valueOf).collect(Collectors.toList());
			PageResponse<Content> response = service.get(s -> s.find(spaceExpansion).withType(ContentType.PAGE).withId(pageIds).fetchMany(ContentType.PAGE, new SimplePageRequest(0, keys.size())));
			for (final Content page : response) {
				log.trace("Page for key {}: {}", page.getId(), page.getTitle());
				if (subject.contains(page.getTitle())) return page;
			}
		}
		return null;
	}

	private List<String> extractSpaceKeys(final MimeMessage msg, final com.atlassian.confluence.user.ConfluenceUser user) {
		log.debug("Extracting space keys.");
		ConfluenceMailSpaceExtractor extractor = new ConfluenceMailSpaceExtractor(getBaseUrl());
		// The extractor runs as the given user, which may be null.
		extractor.setUser(user);
		return extractKeys(msg, extractor);
	}

	private List<String> extractPageKeys(final MimeMessage msg, final com.atlassian.confluence.user.ConfluenceUser user) {
		log.debug("Extracting page keys.");
		ConfluenceMailPageIdExtractor extractor = new ConfluenceMailPageIdExtractor(getBaseUrl());
		extractor.setUser(user);
		return extractKeys(msg, extractor);
	}

	private String getBaseUrl() {
		// Read from the global settings on every call rather than cached.
		GlobalSettingsManager manager = ComponentLocator.getComponent(GlobalSettingsManager.class);
		return manager.getGlobalSettings().getBaseUrl();
	}

	private List<String> extractKeys(final MimeMessage msg, final AAtlassianMailKeyExtractor extractor) {
		String msgId = MessageUtil.getMessageId(msg);
		Set<String> keys;
		try {
			keys = extractor.getKeys(msg);
		} catch (Exception e) {
			log.error("Could not extract keys for message with ID \"" + msgId + "\". Error message: " + e.getMessage(), e);
			keys = Collections.emptySet();
		}
		log.debug("Reference(s) found in message with ID \"{}\": {}", msgId, keys);
		return new ArrayList<>(keys);
	}
}
