/*
 * Detects mails whose HTML parts link to account pages of the given base URL and to no issue or
 * portal content. Two regex visitors are built once from the base URL and kept as fields.
 * isIgnoreEncryptionEmail runs the positive visitor first and runs the negative one only if it
 * found a match. The mail qualifies only when the positive scan finds a link and the negative scan
 * finds none.
 */
package net.brilara.snotify.jira.mailer;

import jakarta.mail.internet.MimeMessage;

import java.util.regex.Pattern;

import net.brilara.cryptography.mail.visitor.RegexVisitor;
import net.brilara.cryptography.util.MessageUtil;

import org.slf4j.LoggerFactory;

public class IgnoreEncryptionDetector {

	private final RegexVisitor positiveVisitor;
	private final RegexVisitor negativeVisitor;

	// Matches links to account related pages (password reset, invitation, portal access).
	private static final Pattern createPositivePattern(final String baseUrl) {
		// The base URL sits inside a \Q...\E quote so that dots and other characters in it match
		// literally. A slash is added only if missing, so "host" and "host/" give the same
		// pattern.
		final StringBuilder builder = new StringBuilder(1024);
		builder.append("\\Qhref=\"");
		builder.append(baseUrl);
		if (!baseUrl.endsWith("/")) {
			builder.append('/');
		}
		builder.append("\\E(?:");
		// Tokens must be exactly 40 lowercase hex characters. Possessive quantifiers such as \w++
		// stop the matcher from backtracking into them.
		builder.append("\\Qsecure/ResetPassword!default.jspa?os_username=\\E\\w++\\Q&amp;token=\\E[0-9a-f]{40}");
		builder.append('|');
		builder.append("\\Qsecure/ForgotLoginDetails.jspa\\E(?:\\Q?username=\\E\\w++)?");
		builder.append('|');
		builder.append(
				"\\Qsecure/InvitationSignUp!default.jspa?token=\\E[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
		builder.append('|');
		builder.append(
				"\\Qservicedesk/customer/portal/\\E\\d++\\Q/user/visitportal?username=\\E[a-z0-9._%+-]++@(?:[a-z0-9-]++\\.)++[a-z]{2,}+\\Q&amp;token=\\E[0-9a-f]{40}\\Q&amp;sda_source=notification-email\\E");
		builder.append('|');
		builder.append(
				"\\Qservicedesk/customer/user/resetpassword?username=\\E[a-z0-9._%+-]++@(?:[a-z0-9-]++\\.)++[a-z]{2,}+\\Q&amp;token=\\E[0-9a-f]{40}");
		// Each alternative must be followed directly by the closing quote of the href, so a link
		// with extra parameters does not match.
		builder.append(")\\\"");
		return Pattern.compile(builder.toString());
	}

	// Matches links to issue or portal content, which mark a mail as not purely account related.
	private static final Pattern createNegativePattern(final String baseUrl) {
		final StringBuilder builder = new StringBuilder(1024);
		builder.append("\\Qhref=\"");
		builder.append(baseUrl);
		if (!baseUrl.endsWith("/")) {
			builder.append('/');
		}
		builder.append("\\E(?:");
		builder.append("\\Qbrowse/\\E[^\"]*+");
		builder.append('|');
		// The lookahead excludes portal visit links, which the positive pattern accepts. For
		// example, portal/3/user/visitportal?... does not match here, while portal/3/ABC-1 does.
		builder.append("\\Qservicedesk/customer/portal/\\E\\d++(?!\\Q/user/visitportal?\\E)[^\"]*");
		builder.append(")\\\"");
		return Pattern.compile(builder.toString());
	}

	public IgnoreEncryptionDetector(final String baseUrl) {
		if (baseUrl == null) {
			throw new IllegalArgumentException("Base URL must not be null.");
		}
		this.positiveVisitor = new RegexVisitor(createPositivePattern(baseUrl));
		// Only text/html parts are scanned, since both patterns look for href attributes.
		this.positiveVisitor.setContentType("text/html");
		this.negativeVisitor = new RegexVisitor(createNegativePattern(baseUrl));
		this.negativeVisitor.setContentType("text/html");
	}

	/**
	 * Any exception during a scan is logged with the message id and gives false, the same result
	 * as no match.
	 */
	public boolean isIgnoreEncryptionEmail(final MimeMessage msg) {
		try {
			this.positiveVisitor.visit(msg);
			if (this.positiveVisitor.getResult().isEmpty()) {
				return false;
			}
			this.negativeVisitor.visit(msg);
			return this.negativeVisitor.getResult().isEmpty();
		} catch (final Exception e) {
			LoggerFactory.getLogger(getClass()).error("Could not check if message with ID \""
					+ MessageUtil.getMessageId(msg) + "\" is an account relevant email. Error message: "
					+ e.getMessage(), e);
		}
		return false;
	}
}
