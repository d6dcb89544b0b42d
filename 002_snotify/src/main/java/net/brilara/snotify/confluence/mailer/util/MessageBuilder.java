/*
 * Builds HTML info mails for Confluence about an internal error or a missing key, and hands the
 * body to the inherited buildMail. Callers set the encryption type, the PGP and S/MIME edit flags
 * and showLink before calling either build method, because both methods read those fields when
 * they run. When showLink is on, computeLink uses the Confluence extractors to pull the page title
 * and URL from the original message and passes them to the inherited sourceLink and sourceText.
 * The missing-key text can link to a profile page whose address is built from the base URL.
 */
package net.brilara.snotify.confluence.mailer.util;

import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.sal.api.component.ComponentLocator;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.common.enums.EEncryptionTypePriority;
import net.brilara.snotify.atlassian.mailer.AAtlassianMailKeyExtractor;
import net.brilara.snotify.confluence.mailer.extractor.ConfluenceMailPageTitleExtractor;
import net.brilara.snotify.confluence.mailer.extractor.ConfluenceMailPageUrlExtractor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mail message builder for Confluence.
 */
public class MessageBuilder extends net.brilara.snotify.atlassian.mailer.util.MessageBuilder {

    private static final Logger log = LoggerFactory.getLogger(MessageBuilder.class);

    private final ISnotifyI18n i18n;
    private final String baseUrl;
    private final MimeMessage orgMsg;
    /**
     * Null until encryptionType() is called; buildMissingKey then logs an error and falls back to
     * the neither-both text.
     */
    private EEncryptionTypePriority encryptionType;
    /**
     * editPgp and editSmime decide which missing-key variant buildMissingKey picks, and so whether
     * the profile link appears.
     */
    private boolean editPgp;
    private boolean editSmime;
    private boolean showLink;

    /**
     * Takes the base URL from Confluence global settings through ComponentLocator, so this needs
     * the component container; the four-argument constructor avoids the lookup.
     */
    public MessageBuilder(final MimeMessage orgMsg, final Session session, final ISnotifyI18n i18n) {
        this(orgMsg, session, i18n,
                ComponentLocator.getComponent(GlobalSettingsManager.class).getGlobalSettings()
                        .getBaseUrl());
    }

    public MessageBuilder(final MimeMessage orgMsg, final Session session, final ISnotifyI18n i18n, final String baseUrl) {
        // Java requires the parent constructor to run first, so the argument checks below run only
        // after the parent already holds orgMsg and session.
        super(orgMsg, session);
        this.orgMsg = orgMsg;
        this.i18n = i18n;
        this.baseUrl = baseUrl;

        // Only i18n and baseUrl are checked here; orgMsg and session are passed on unchecked.
        if (i18n == null) {
            throw new IllegalArgumentException("I18n must not be null");
        }
        if (baseUrl == null) {
            throw new IllegalArgumentException("BaseUrl must not be null");
        }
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

    public MimeMessage buildInternalErrorInfoMail() throws MessagingException {
        log.debug("Building info message for internal error.");
        final StringBuilder builder = new StringBuilder(512);
        builder.append("<p>");
        builder.append(i18n.getText("snotify-mail.internalError.part1"));
        builder.append("</p>\n<p>");
        builder.append(i18n.getText("snotify-mail.internalError.part2", "Confluence"));
        builder.append("</p>");
        // A link failure is logged and swallowed, so the info mail is still built, only without
        // the source link.
        if (showLink) {
            try {
                computeLink();
            } catch (final MessagingException e) {
                log.error("Failure comuting page link. Error message: " + e.getMessage(), e);
            }
        }
        return buildMail(builder.toString());
    }

    public MimeMessage buildMissingKeyInfoMail() throws MessagingException {
        log.debug("Building info message for missing key.");
        final StringBuilder builder = new StringBuilder(512);
        builder.append("<p><b>");
        builder.append(i18n.getText("snotify-mail.missingKey.part1"));
        builder.append("</b></p>\n<p>");
        // Fills the second paragraph with the key-specific variant chosen from encryptionType and
        // the edit flags.
        buildMissingKey(builder);
        builder.append("</p>");
        if (showLink) {
            try {
                computeLink();
            } catch (final MessagingException e) {
                log.error("Failure comuting page link. Error message: " + e.getMessage(), e);
            }
        }
        return buildMail(builder.toString());
    }

    /**
     * Example: PGP_PREFERRED with editPgp true and editSmime false gives the PGP text with the
     * profile link; both flags true gives the both text; both false gives neither-both with no
     * link. The two preferred types are handled the same way, so the preferred kind does not
     * change the text.
     */
    private void buildMissingKey(final StringBuilder builder) {
        if (encryptionType == null) {
            log.error("Encryption type not given.");
            buildMissingKeyNeitherBoth(builder);
            return;
        }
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
                if (!editPgp && !editSmime) {
                    buildMissingKeyNeitherBoth(builder);
                } else if (!editSmime) {
                    buildMissingKeyPgp(builder);
                } else if (!editPgp) {
                    buildMissingKeySmime(builder);
                } else {
                    buildMissingKeyBoth(builder);
                }
                break;
            case SMIME_ONLY:
                if (editSmime) {
                    buildMissingKeySmime(builder);
                } else {
                    buildMissingKeyNeitherSmime(builder);
                }
                break;
            // Reached only by an enum constant not listed above; it falls back to the same text as
            // a null type.
            default:
                log.error("Unknown encryption type encountered: {}", encryptionType);
                buildMissingKeyNeitherBoth(builder);
                break;
        }
    }

    /**
     * The both, PGP and S/MIME variants differ only in their first message key; each appends that
     * text, an anchor to the profile URL and the admin text.
     */
    private void buildMissingKeyBoth(final StringBuilder builder) {
        builder.append(i18n.getText("snotify-mail.missingKey.part2.both"));
        builder.append(" <a href=\"");
        builder.append(getProfileUrl());
        builder.append("\">");
        builder.append(i18n.getText("snotify-mail.missingKey.part2.profile"));
        builder.append("</a> ");
        builder.append(i18n.getText("snotify-mail.missingKey.part2.admin", "Confluence"));
    }

    private void buildMissingKeyPgp(final StringBuilder builder) {
        builder.append(i18n.getText("snotify-mail.missingKey.part2.pgp"));
        builder.append(" <a href=\"");
        builder.append(getProfileUrl());
        builder.append("\">");
        builder.append(i18n.getText("snotify-mail.missingKey.part2.profile"));
        builder.append("</a> ");
        builder.append(i18n.getText("snotify-mail.missingKey.part2.admin", "Confluence"));
    }

    private void buildMissingKeySmime(final StringBuilder builder) {
        builder.append(i18n.getText("snotify-mail.missingKey.part2.smime"));
        builder.append(" <a href=\"");
        builder.append(getProfileUrl());
        builder.append("\">");
        builder.append(i18n.getText("snotify-mail.missingKey.part2.profile"));
        builder.append("</a> ");
        builder.append(i18n.getText("snotify-mail.missingKey.part2.admin", "Confluence"));
    }

    /**
     * The neither variants add only a single message with "Confluence" filled in, and no profile
     * link.
     */
    private void buildMissingKeyNeitherBoth(final StringBuilder builder) {
        builder.append(i18n.getText("snotify-mail.missingKey.part2.neither.both", "Confluence"));
    }

    private void buildMissingKeyNeitherPgp(final StringBuilder builder) {
        builder.append(i18n.getText("snotify-mail.missingKey.part2.neither.pgp", "Confluence"));
    }

    private void buildMissingKeyNeitherSmime(final StringBuilder builder) {
        builder.append(i18n.getText("snotify-mail.missingKey.part2.neither.smime", "Confluence"));
    }

    /**
     * Appends a fixed path to baseUrl as it is, with no slash handling.
     */
    private final String getProfileUrl() {
        return baseUrl + "/users/snotify/snotify-user-settings-input.action";
    }

    /**
     * Runs the title extractor on the original message and looks up URLs only when exactly one
     * title is found. Zero or several titles leave urls empty, so no link is set. An IOException
     * from either extractor is rethrown as a MessagingException, which the build methods log and
     * ignore.
     */
    private void computeLink() throws MessagingException {
        final AAtlassianMailKeyExtractor titleExtractor = getTitleExtractor(baseUrl);
        final Set<String> titles;
        final Set<String> urls;

        try {
            titles = titleExtractor.getKeys(orgMsg);
            if (titles.size() == 1) {
                final AAtlassianMailKeyExtractor urlExtractor = getUrlExtractor(baseUrl);
                urls = urlExtractor.getKeys(orgMsg);
            } else {
                urls = Collections.emptySet();
            }
        } catch (final IOException e) {
            throw new MessagingException(e.getMessage(), e);
        }

        if (!urls.isEmpty()) {
            // Safe to take the first element, because urls is non-empty only when titles had
            // exactly one entry.
            final String title = titles.iterator().next();
            // extractUrl returns null when there are several URLs and none matches, and that null
            // is then passed to sourceLink.
            final String url = extractUrl(urls, titleExtractor);
            sourceLink(url);
            sourceText(i18n.getText("snotify-mail.link", title));
        }
    }

    /**
     * A single URL is returned without any check. With several URLs, it returns the first one, in
     * the set's iteration order, in which the title extractor finds a key when run on the URL
     * string.
     */
    private String extractUrl(final Set<String> urls, final AAtlassianMailKeyExtractor titleExtractor) {
        if (urls.size() == 1) {
            return urls.iterator().next();
        } else {
            for (final String url : urls) {
                final Set<String> match = titleExtractor.getKeys(url);
                if (!match.isEmpty()) {
                    return url;
                }
            }
            return null;
        }
    }

    private AAtlassianMailKeyExtractor getTitleExtractor(final String baseUrl) {
        return new ConfluenceMailPageTitleExtractor(baseUrl);
    }

    private AAtlassianMailKeyExtractor getUrlExtractor(final String baseUrl) {
        final ConfluenceMailPageUrlExtractor extractor = new ConfluenceMailPageUrlExtractor(baseUrl);
        // Only the URL extractor gets setRemoveQueryFragment(true); the title extractor is used
        // with its defaults.
        extractor.setRemoveQueryFragment(true);
        return extractor;
    }
}
