/*
 * Turns one VerificationStatus into a message box: a div with the classes aui-message and
 * aui-message plus the kind, then title, sub title and message, each in its own paragraph. Each
 * text is left out when it is null.
 */
package net.brilara.snotify.atlassian.gui.keysource.verification;

import java.util.Locale;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Renders a verification result as an HTML message box. All texts are HTML-escaped, as they carry
 * locations, e-mail addresses and other input.
 */
public final class VerificationStatusDisplay {

	/**
	 * Only static methods; no instances.
	 */
	private VerificationStatusDisplay() {
	}

	/**
	 * Gets the HTML of one result.
	 *
	 * @param status the result
	 * @return the message box
	 */
	public static String getHtml(final VerificationStatus status) {
		final StringBuilder builder = new StringBuilder(512);
		builder.append("<div class=\"aui-message aui-message-");
		// For example, WARNING gives the class aui-message-warning.
		builder.append(cssClass(status.type));
		builder.append("\">");
		if (status.title != null) {
			builder.append("<p class=\"title\"><strong>");
			// escapeHtml4 turns characters such as the less-than sign and the ampersand into
			// entities.
			builder.append(StringEscapeUtils.escapeHtml4(status.title));
			builder.append("</strong></p>");
		}
		if (status.subTitle != null) {
			builder.append("<p class=\"subtitle\"><em>");
			builder.append(StringEscapeUtils.escapeHtml4(status.subTitle));
			builder.append("</em></p>");
		}
		if (status.message != null) {
			builder.append("<p>");
			builder.append(StringEscapeUtils.escapeHtml4(status.message));
			builder.append("</p>");
		}
		// The newline keeps the boxes of consecutive results on separate lines of the page source.
		builder.append("</div>\n");
		return builder.toString();
	}

	/**
	 * The kind's name in lower case; a result without a kind is shown as information.
	 */
	private static String cssClass(final EVerificationStatusType type) {
		// Locale.ROOT keeps the lower case independent of the server locale; under a Turkish
		// locale INFO would otherwise lower to a dotless i.
		return type == null ? "info" : type.name().toLowerCase(Locale.ROOT);
	}
}
