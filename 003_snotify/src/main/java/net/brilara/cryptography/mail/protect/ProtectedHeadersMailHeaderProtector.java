/*
 * Marks a message's headers as protected by adding protected-headers="v1" to its Content-Type, and
 * offers static checks for that flag which the signer and exposer use.
 */
package net.brilara.cryptography.mail.protect;

import java.io.IOException;

import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.ParseException;

import net.brilara.cryptography.util.MessageUtil;

import org.apache.commons.lang.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtectedHeadersMailHeaderProtector implements IMailHeaderProtector {

	private static final Logger log = LoggerFactory.getLogger(ProtectedHeadersMailHeaderProtector.class);

	public static final boolean isProtectedHeaders(final Part part) throws MessagingException {
		return isProtectedHeaders(part.getContentType());
	}

	public static final boolean isProtectedHeaders(final String type) throws ParseException {
		return isProtectedHeaders(new ContentType(type));
	}

	/**
	 * Exact, case-sensitive match on "v1"; an absent parameter gives null, which compares unequal,
	 * so the result is false.
	 */
	public static final boolean isProtectedHeaders(final ContentType type) {
		final String parameter = type.getParameter("protected-headers");
		return ObjectUtils.equals(parameter, "v1");
	}

	@Override
	public void protectHeaders(final MimeMessage msg) throws IOException, MessagingException {
		log.info("Protecting headers of message with ID {} with protected-headers method.",
				MessageUtil.getMessageId(msg));
		final ContentType type = new ContentType(msg.getContentType());
		log.trace("Content type: {}", type);

		// Three cases: when absent, the flag is added and the header rewritten; "v1" in any case
		// leaves the message as is; any other value fails rather than being overwritten.
		final String parameter = type.getParameter("protected-headers");
		if (parameter == null) {
			type.setParameter("protected-headers", "v1");
			// type.toString() keeps the existing parameters, such as a multipart boundary, so only
			// the new flag is added.
			msg.setHeader("Content-Type", type.toString());
			msg.saveChanges();
		} else if (!parameter.equalsIgnoreCase("v1")) {
			throw new MessagingException(
					"protected-headers parameter already present in content type with an unknown value. Cannot protect headers. "
							+ "Value: " + parameter);
		} else {
			log.debug("Protected headers parameter already present.");
		}
	}

}
