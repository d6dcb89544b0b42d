/*
 * Recognizes Confluence account mails, such as password reset and signup messages, by scanning a
 * message's HTML parts for links under the site base URL. A message qualifies only if it has at
 * least one reset or signup link and no link to pages, likes or version history. Both patterns are
 * compiled once per instance.
 */
package net.brilara.snotify.confluence.mailer;

import jakarta.mail.internet.MimeMessage;

import java.util.regex.Pattern;

import net.brilara.cryptography.mail.visitor.RegexVisitor;
import net.brilara.cryptography.util.MessageUtil;

import org.slf4j.LoggerFactory;

public class IgnoreEncryptionDetector {

	private final RegexVisitor positiveVisitor;
	private final RegexVisitor negativeVisitor;

	/**
	 * The base URL is quoted with \Q...\E so its dots and slashes match literally, and a slash is
	 * added if it is missing. A reset link needs a word-character username and a 40-hex-digit
	 * token; a signup link needs a 16-hex-digit token.
	 */
	private static final Pattern createPositivePattern(final String baseUrl) {
		final StringBuilder builder = new StringBuilder(baseUrl.length() + 100); // At least 100 more characters for the following
		builder.append("\\Qhref=\"");
		builder.append(baseUrl);
		if (!baseUrl.endsWith("/")) builder.append('/');

		builder.append("\\E(?:");

		builder.append("\\Qresetuserpassword.action?username=\\E\\w+\\Q&amp;token=\\E[0-9a-f]{40}");
		builder.append('|');
		builder.append("\\Qsignup.action?token=\\E[0-9a-f]{16}");

		builder.append(")\\\"");
		return Pattern.compile(builder.toString());
	}

	private static final Pattern createNegativePattern(final String baseUrl) {
		final StringBuilder builder = new StringBuilder(1024);
		builder.append("\\Qhref=\"");
		builder.append(baseUrl);
		if (!baseUrl.endsWith("/")) builder.append('/');

		builder.append("\\E(?:");

		// Links under display/ whose path starts with ~ do not count as content links.
		builder.append("\\Qdisplay/\\E[^~\"][^\"]*+");
		builder.append('|');
		builder.append("\\Qpages/viewpage.action?\\E[^\"]*+");
		builder.append('|');
		builder.append("\\Qpages/viewpreviousversions.action?\\E[^\"]*+");
		builder.append('|');
		builder.append("\\Qplugins/likes/like.action?\\E[^\"]*+");

		builder.append(")\\\"");
		return Pattern.compile(builder.toString());
	}

	public IgnoreEncryptionDetector(final String baseUrl) {
		if (baseUrl == null) {
			throw new IllegalArgumentException("Base URL must not be null.");
		}

		positiveVisitor = new RegexVisitor(createPositivePattern(baseUrl));
		positiveVisitor.setContentType("text/html");

		negativeVisitor = new RegexVisitor(createNegativePattern(baseUrl));
		negativeVisitor.setContentType("text/html");
	}

	/**
	 * The negative scan runs only after a positive match. Any error yields false, which
	 * isEncryptionDesiredPasswordResetMail turns into keeping encryption on.
	 */
	public boolean isIgnoreEncryptionEmail(final MimeMessage msg) {
		try {
			positiveVisitor.visit(msg);
			if (positiveVisitor.getResult().isEmpty()) return false;

			negativeVisitor.visit(msg);
			return negativeVisitor.getResult().isEmpty();
		} catch (Exception e) {
			LoggerFactory.getLogger(getClass()).error("Could not check if message with ID \"" + MessageUtil.getMessageId(msg) + "\" is an account relevant email. Error message: " + e.getMessage(), e);
			return false;
		}
	}
}
