/*
 * Builds HTML notification mails for Jira. The two mail kinds report either an internal error or
 * that no encryption key is on file for the recipient. Both are built on an inherited builder
 * created from the original message and its session. Callers first set the encryption type and the
 * edit, link and customer flags, then call one build method. The missing-key text depends on the
 * encryption type, on which key kinds the user may edit, and on whether the user is a service desk
 * customer. When the link flag is set, computeLink takes one issue key and its URL from the
 * original message and passes them to the inherited link setters before buildMail creates the
 * message.
 */
package net.brilara.snotify.jira.mailer.util;

import com.atlassian.jira.component.ComponentAccessor;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.common.enums.EEncryptionTypePriority;
import net.brilara.snotify.atlassian.mailer.AAtlassianMailKeyExtractor;
import net.brilara.snotify.jira.mailer.JiraMailIssueExtractor;
import net.brilara.snotify.jira.mailer.JiraMailIssueUrlExtractor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageBuilder extends net.brilara.snotify.atlassian.mailer.util.MessageBuilder {
	private static final Logger log = LoggerFactory.getLogger(MessageBuilder.class);

	private final ISnotifyI18n i18n;
	private final String baseUrl;
	private final MimeMessage orgMsg;

	/**
	 * Null until encryptionType is called; the missing-key mail then logs an error and falls back
	 * to the generic text for neither key kind. The boolean flags below all default to false.
	 */
	private EEncryptionTypePriority encryptionType;
	private boolean editPgp;
	private boolean editSmime;
	private boolean showLink;
	private boolean isJsmCustomer;

	/**
	 * Reads the base URL from the Jira application property jira.baseurl; if that property is
	 * unset, the other constructor rejects it with IllegalArgumentException.
	 */
	public MessageBuilder(final MimeMessage orgMsg, final ISnotifyI18n i18n) {
		this(orgMsg, i18n, ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));
	}

	public MessageBuilder(final MimeMessage orgMsg, final ISnotifyI18n i18n, final String baseUrl) {
		// orgMsg must be non-null, because its session is read here before any argument check
		// runs.
		super(orgMsg, orgMsg.getSession());

		if (i18n == null) {
			throw new IllegalArgumentException("I18n must not be null");
		}
		if (baseUrl == null) {
			throw new IllegalArgumentException("BaseUrl must not be null");
		}

		this.orgMsg = orgMsg;
		this.i18n = i18n;
		// A trailing slash is dropped so that appended paths start with exactly one slash, e.g.
		// 'host/jira/' becomes 'host/jira', and the profile link then becomes
		// 'host/jira/secure/ViewProfile.jspa'.
		this.baseUrl = StringUtils.removeEnd(baseUrl, "/");
	}

	public void encryptionType(final EEncryptionTypePriority encryptionType) {
		this.encryptionType = encryptionType;
	}

	public void editPgpInfo(final boolean edit) {
		editPgp = edit;
	}

	public void editSmimeInfo(final boolean edit) {
		editSmime = edit;
	}

	public void showLink(final boolean showLink) {
		this.showLink = showLink;
	}

	public void jsmCustomer(final boolean jsmCustomer) {
		isJsmCustomer = jsmCustomer;
	}

	public MimeMessage buildInternalErrorInfoMail() throws MessagingException {
		log.debug("Building info message for internal error.");

		final StringBuilder builder = new StringBuilder(512);
		builder.append("<p>");
		builder.append(i18n.getText("snotify-mail.internalError.part1"));
		builder.append("</p>\n<p>");
		builder.append(i18n.getText("snotify-mail.internalError.part2", "Jira"));
		builder.append("</p>");

		// The link is computed after the body text but before buildMail, so the inherited link
		// settings are in place when the message is built.
		if (showLink) {
			computeLink();
		}
		return buildMail(builder.toString());
	}

	public MimeMessage buildMissingKeyInfoMail() throws MessagingException {
		log.debug("Building info message for missing key.");

		final StringBuilder builder = new StringBuilder(512);
		builder.append("<p><b>");
		builder.append(i18n.getText("snotify-mail.missingKey.part1"));
		builder.append("</b></p>\n<p>");

		// Appends the key-specific explanation inside the open paragraph; the closing tag follows
		// it.
		buildMissingKey(builder);

		builder.append("</p>");
		if (showLink) {
			computeLink();
		}

		return buildMail(builder.toString());
	}

	/**
	 * Picks one text per case. For a single allowed kind, the edit flag decides between the
	 * profile-link text and the ask-the-admin text. Both preferred types share one branch: editPgp
	 * true with editSmime false gives the PGP text, both true gives the combined text, and both
	 * false gives the neither text.
	 */
	private void buildMissingKey(final StringBuilder builder) {
		if (encryptionType == null) {
			log.error("Encryption type not given.");
			buildMissingKeyNeitherBoth(builder);
		} else {
			switch (encryptionType) {
			case PGP_ONLY:
				if (editPgp) {
					buildMissingKeyPgp(builder);
				} else {
					buildMissingKeyNeitherPgp(builder);
				}
				break;
			case PGP_PREFERRED:
			case SMIME_PREFERRED:
				if (editPgp || editSmime) {
					if (!editSmime) {
						buildMissingKeyPgp(builder);
					} else if (!editPgp) {
						buildMissingKeySmime(builder);
					} else {
						buildMissingKeyBoth(builder);
					}
				} else {
					buildMissingKeyNeitherBoth(builder);
				}
				break;
			case SMIME_ONLY:
				if (editSmime) {
					buildMissingKeySmime(builder);
				} else {
					buildMissingKeyNeitherSmime(builder);
				}
				break;
			default:
				log.error("Unknown encryption type encountered: {}", encryptionType);
				buildMissingKeyNeitherBoth(builder);
				break;
			}
		}
	}

	/**
	 * The three profile-link variants differ only in their first text key; each links to
	 * getProfileUrl and ends with the admin hint naming Jira.
	 */
	private void buildMissingKeyBoth(final StringBuilder builder) {
		builder.append(i18n.getText("snotify-mail.missingKey.part2.both"));
		builder.append(" <a href=\"");
		builder.append(getProfileUrl());
		builder.append("\">");
		builder.append(i18n.getText("snotify-mail.missingKey.part2.profile"));
		builder.append("</a> ");
		builder.append(i18n.getText("snotify-mail.missingKey.part2.admin", "Jira"));
	}

	private void buildMissingKeyPgp(final StringBuilder builder) {
		builder.append(i18n.getText("snotify-mail.missingKey.part2.pgp"));
		builder.append(" <a href=\"");
		builder.append(getProfileUrl());
		builder.append("\">");
		builder.append(i18n.getText("snotify-mail.missingKey.part2.profile"));
		builder.append("</a> ");
		builder.append(i18n.getText("snotify-mail.missingKey.part2.admin", "Jira"));
	}

	private void buildMissingKeySmime(final StringBuilder builder) {
		builder.append(i18n.getText("snotify-mail.missingKey.part2.smime"));
		builder.append(" <a href=\"");
		builder.append(getProfileUrl());
		builder.append("\">");
		builder.append(i18n.getText("snotify-mail.missingKey.part2.profile"));
		builder.append("</a> ");
		builder.append(i18n.getText("snotify-mail.missingKey.part2.admin", "Jira"));
	}

	private void buildMissingKeyNeitherBoth(final StringBuilder builder) {
		builder.append(i18n.getText("snotify-mail.missingKey.part2.neither.both", "Jira"));
	}

	private void buildMissingKeyNeitherPgp(final StringBuilder builder) {
		builder.append(i18n.getText("snotify-mail.missingKey.part2.neither.pgp", "Jira"));
	}

	private void buildMissingKeyNeitherSmime(final StringBuilder builder) {
		builder.append(i18n.getText("snotify-mail.missingKey.part2.neither.smime", "Jira"));
	}

	/**
	 * Service desk customers get the customer portal profile path; all other users get the
	 * standard Jira profile page.
	 */
	private final String getProfileUrl() {
		return baseUrl + (isJsmCustomer ? "/servicedesk/customer/user/profile" : "/secure/ViewProfile.jspa");
	}

	/**
	 * A link is added only when the original message yields exactly one issue key and at least one
	 * URL; with zero or several keys the URL lookup is skipped. An IOException from either
	 * extractor is rethrown wrapped in MessagingException.
	 */
	private void computeLink() throws MessagingException {
		final AAtlassianMailKeyExtractor titleExtractor = getIssueExtractor(this.baseUrl);
		final Set<String> titles;
		final Set<String> urls;

		try {
			titles = titleExtractor.getKeys(orgMsg);
			if (titles.size() == 1) {
				final AAtlassianMailKeyExtractor urlExtractor = getUrlExtractor(this.baseUrl);
				urls = urlExtractor.getKeys(orgMsg);
			} else {
				urls = Collections.emptySet();
			}
		} catch (final IOException e) {
			throw new MessagingException(e.getMessage(), e);
		}

		if (!urls.isEmpty()) {
			final String title = titles.iterator().next();
			// When several URLs were found, the one whose text contains an issue key is used.
			final String url = extractUrl(urls, titleExtractor);

			sourceLink(url);
			sourceText(i18n.getText("snotify-mail.link", title));
		}
	}

	// find the url that contains an issue key
	private String extractUrl(final Set<String> urls, final AAtlassianMailKeyExtractor titleExtractor) {
		// shortcut when only one url was found
		if (urls.size() == 1) {
			return urls.iterator().next();
		}

		// Each URL is run back through the issue-key extractor, and the first one with any key is
		// returned, in the set's iteration order. If no URL contains a key, the result is null.
		for (final String url : urls) {
			final Set<String> match = titleExtractor.getKeys(url);
			if (!match.isEmpty()) {
				return url;
			}
		}

		return null;
	}

	private AAtlassianMailKeyExtractor getUrlExtractor(String baseUrl) {
		JiraMailIssueUrlExtractor extractor = new JiraMailIssueUrlExtractor(baseUrl);
		extractor.setRemoveQueryFragment(true);
		return extractor;
	}

	/**
	 * Package-visible rather than private, so a subclass in the same package can override it to
	 * supply a different key extractor.
	 */
	AAtlassianMailKeyExtractor getIssueExtractor(String baseUrl) {
		return new JiraMailIssueExtractor(baseUrl);
	}
}
