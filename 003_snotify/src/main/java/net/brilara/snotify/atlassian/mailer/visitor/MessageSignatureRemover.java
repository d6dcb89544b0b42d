/*
 * Strips S/MIME signatures from a message as it is visited, replacing each signed part with its
 * unsigned inner content. The message visit records the message ID for log lines before handing
 * off to the base visitor. The part visit handles detached signatures (multipart/signed) and
 * opaque ones (pkcs7-mime signed-data), and both paths end in removeSignature, which rewrites the
 * part in place and marks the message changed.
 */
package net.brilara.snotify.atlassian.mailer.visitor;

import java.io.IOException;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

import net.brilara.snotify.atlassian.common.util.MessageUtil;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMESigned;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageSignatureRemover extends BaseMessageVisitor {
    private static final Logger log = LoggerFactory.getLogger(MessageSignatureRemover.class);

    /**
     * Set only by the message-level visit; parts visited without it log the previous value or
     * null.
     */
    private String msgId;

    @Override
    public void visit(final MimeMessage msg) throws Exception {
        this.msgId = MessageUtil.getMessageId(msg);
        super.visit(msg);
    }

    @Override
    public void visit(final MimePart part) throws Exception {
        super.visit(part);
        final ContentType type = new ContentType(part.getContentType());
        log.trace("MIME type: {}", type);
        if (type.match("multipart/signed")) {
            log.debug("Found '{}' content. Removing signature.", type);
            log.info("Removing signature from message {}.", msgId);
            final Multipart mp = (Multipart) part.getContent();
            // In multipart/signed the signed content is the first body part and the signature the
            // second.
            final BodyPart contentPart = mp.getBodyPart(0);
            removeSignature((MimeBodyPart) contentPart, part);
        } else if (type.match("application/pkcs7-mime") || type.match("application/x-pkcs7-mime")) {
            // Comparing from the literal makes a missing smime-type parameter simply not match;
            // other pkcs7 types such as enveloped-data are left untouched.
            if ("signed-data".equalsIgnoreCase(type.getParameter("smime-type"))){
                log.debug("Found '{}' content. Removing opaque signature.", type);
                log.info("Removing signature from message {}.", msgId);
                final SMIMESigned smimeSigned = new SMIMESigned(part);
                final MimeBodyPart content = smimeSigned.getContent();
                removeSignature(content, part);
            }
        }
    }

    // Replaces the signed part's content and headers with those of the unsigned inner content.
    private void removeSignature(final MimeBodyPart contentPart, final MimePart parentPart)
        throws MessagingException, IOException {
        // The wrapper's disposition and transfer encoding are cleared so they do not outlive the
        // signed content.
        parentPart.setDisposition(null);
        parentPart.removeHeader("Content-Transfer-Encoding");
        parentPart.setContent(contentPart.getContent(), contentPart.getContentType());
        MessageUtil.copyHeaders(contentPart, parentPart);
        setChanged(true);
    }

}
