/*
 * Undoes header protection by walking a message's MIME tree with the base visitor, holding the
 * message in a field so part callbacks can copy headers onto it. It unwraps a whole message
 * embedded as message/rfc822, copies non-structural headers from a nested part flagged
 * protected-headers="v1" back to the top, and drops the header part of a legacy two-part
 * multipart/mixed. Each such change sets the changed flag, which decides whether the closing info
 * line is logged.
 */
package net.brilara.cryptography.mail.expose;

import java.io.IOException;

import jakarta.mail.BodyPart;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;

import net.brilara.snotify.atlassian.common.Constants;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.mail.protect.ProtectedHeadersMailHeaderProtector;
import net.brilara.cryptography.mail.visitor.BaseMessageVisitor;

public abstract class AMailHeaderExposer extends BaseMessageVisitor implements IMailHeaderExposer {

	private MimeMessage msg;

	@Override
	public void exposeHeaders(MimeMessage msg) throws MessagingException {
		this.msg = msg;
		try {
			visit(msg);

			if (isChanged()) {
				getLogger().info("Exposed protected headers for message with ID: {}", MessageUtil.getMessageId(msg));
			}
		} catch (MessagingException e) {
			// MessagingException passes through unchanged; any other exception from the visitor is
			// wrapped so callers only handle the declared type.
			throw e;
		} catch (Exception e) {
			throw new MessagingException(e.getMessage(), e);
		}
	}

	@Override
	public void visit(MimeMessage msg) throws Exception {
		if (msg.isMimeType("message/rfc822")) {
			unwrapHeaders(msg);
			setChanged(true);
		} else {
			super.visit(msg);
		}
	}

	private void unwrapHeaders(final MimeMessage msg) throws IOException, MessagingException {
		getLogger().debug("Found RFC822 protected headers.");
		// The content of a message/rfc822 entity is the embedded message; its body and type
		// replace the outer ones, then its headers are copied over and saved.
		final MimePart part = (MimePart) msg.getContent();
		msg.setContent(part.getContent(), part.getContentType());
		MessageUtil.copyAllHeaders(part, msg);
		msg.saveChanges();
	}

	@Override
	public void visit(MimePart part) throws Exception {
		super.visit(part);
		// The identity check skips the message itself, since it is the target of the copy.
		if (part != getMessage() && ProtectedHeadersMailHeaderProtector.isProtectedHeaders(part)) {
			getLogger().debug("Found protected headers.");
			MessageUtil.copyNonMatchingHeaders(part, getMessage(), Constants.STRUCTURAL_MIME_HEADERS);
			setChanged(true);
		}

		// Example: multipart/mixed whose first part is text/plain; protected-headers="v1" and
		// whose second part is the real content; the part's content becomes that second body
		// part's content.
		if (part.isMimeType("multipart/mixed") && isLegacy((MimeMultipart) part.getContent())) {
			getLogger().debug("Found legacy part.");
			final BodyPart contentPart = ((MimeMultipart) part.getContent()).getBodyPart(1);
			part.setContent(contentPart.getContent(), contentPart.getContentType());
			setChanged(true);
		}
	}

	private boolean isLegacy(final MimeMultipart multi) throws MessagingException {
		if (multi.getCount() == 2) {
			final BodyPart firstPart = multi.getBodyPart(0);
			final ContentType type = new ContentType(firstPart.getContentType());
			if (type.match("text/plain") || type.match("text/rfc822-headers")) {
				return ProtectedHeadersMailHeaderProtector.isProtectedHeaders(type);
			}
		}

		return false;
	}

	protected MimeMessage getMessage() {
		return msg;
	}

}
