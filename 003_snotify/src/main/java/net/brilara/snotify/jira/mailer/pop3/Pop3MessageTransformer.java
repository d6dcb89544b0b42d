/*
 * Adapts the shared store transformer to POP3. sanityCheckMessage decides which messages are
 * transformed, wrap joins each processed copy to its POP3Message in an SnotifyPop3Message, and
 * unwrap maps a wrapper back to the POP3Message that POP3Folder needs for its own calls.
 */
package net.brilara.snotify.jira.mailer.pop3;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import net.brilara.snotify.jira.mailer.MessageStoreTransformer;
import net.brilara.snotify.jira.mailer.MessageStoreTransformerConfiguration;

import org.eclipse.angus.mail.pop3.POP3Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * POP3 form of the store transformer. It wraps each processed message in an SnotifyPop3Message
 * that keeps the original POP3Message, and unwraps it again for folder operations.
 */
public class Pop3MessageTransformer extends MessageStoreTransformer<POP3Message> {
    private static final Logger log = LoggerFactory.getLogger(Pop3MessageTransformer.class);

    public Pop3MessageTransformer(MessageStoreTransformerConfiguration configuration) {
        super(configuration);
    }

    @Override
    protected boolean sanityCheckMessage(Message orgMsg) {
        // The base checks run first; if they fail, the POP3 checks are skipped.
        if (!super.sanityCheckMessage(orgMsg)) {
            return false;
        }

        // Returning false for an existing wrapper keeps a message from being transformed twice.
        if (orgMsg instanceof SnotifyPop3Message) {
            // It already has been transformed
            log.debug("Message with number {} is an SnotifyPop3Message. Do not need to transform, as this has already happened.", orgMsg.getMessageNumber());
            return false;
        }

        // Anything else cannot be wrapped, since wrap needs the original POP3Message.
        if (!(orgMsg instanceof POP3Message)) {
            log.warn("Sanity check failed. Message with message number {} is not a POP3Message. Encountered class: {}", orgMsg.getMessageNumber(), orgMsg.getClass());
            return false;
        }

        return true;
    }

    @Override
    protected MimeMessage wrap(MimeMessage processedMsg, POP3Message orgMsg) throws MessagingException {
        return new SnotifyPop3Message(processedMsg.getSession(), processedMsg, orgMsg);
    }

    @Override
    public Message unwrap(Message msg) throws MessagingException {
        // Null gives null with a warning rather than an exception.
        if (msg == null) {
            log.warn("Cannot convert to POP3 message, null parameter received.");
            return null;
        }

        if (msg instanceof SnotifyPop3Message) {
            return ((SnotifyPop3Message) msg).getPop3Message();
        }

        // A plain POP3Message passes through, so unwrap also works on messages that were never
        // transformed.
        if (msg instanceof POP3Message) {
            return msg;
        }

        log.error("Message with message number {} is not a POP3Message, but: {}", msg.getMessageNumber(), msg.getClass().getName());
        // No POP3Message can be found for other types, so the caller gets a MessagingException.
        throw new MessagingException("Message with message number " + msg.getMessageNumber() + " is not a POP3Message, but: " + msg.getClass().getName());
    }
}
