/*
 * Specialises the generic message transformer for IMAP. It decides which messages may be
 * transformed, reads content without marking it seen, wraps the results as SnotifyImapMessage and
 * maps wrappers back to the original IMAPMessage.
 */
package net.brilara.snotify.jira.mailer.imap;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import net.brilara.snotify.jira.mailer.MessageStoreTransformer;
import net.brilara.snotify.jira.mailer.MessageStoreTransformerConfiguration;

import org.eclipse.angus.mail.imap.IMAPMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImapMessageTransformer extends MessageStoreTransformer<IMAPMessage> {
    private static final Logger log = LoggerFactory.getLogger(ImapMessageTransformer.class);

    public ImapMessageTransformer(MessageStoreTransformerConfiguration configuration) {
        super(configuration);
    }

    @Override
    protected boolean sanityCheckMessage(Message orgMsg) {
        if (!super.sanityCheckMessage(orgMsg)) {
            return false;
        }

        // This is checked before the IMAPMessage test because a SnotifyImapMessage is not an
        // IMAPMessage; without this step an already transformed message would fail that test and
        // log a warning instead of this debug line.
        if (orgMsg instanceof SnotifyImapMessage) {
            // It already has been transformed - which means it has to have a reference to the original message (which
            // has to be IMAP)
            log.debug("Message with number {} is an SnotifyImapMessage. Do not need to transform, as this has already happened.", orgMsg.getMessageNumber());
            return false;
        }

        if (!(orgMsg instanceof IMAPMessage)) {
            log.warn("Sanity check failed. Message with message number {} is not an IMAPMessage. Encountered class: {}", orgMsg.getMessageNumber(), orgMsg.getClass());
            return false;
        }

        return true;
    }

    @Override
    protected MimeMessage loadMessage(IMAPMessage orgMsg) throws MessagingException {
        // Peek mode makes content fetches use BODY.PEEK, so transforming a message does not set
        // its \Seen flag on the server.
        orgMsg.setPeek(true);
        return super.loadMessage(orgMsg);
    }

    @Override
    protected MimeMessage wrap(MimeMessage processedMsg, IMAPMessage orgMsg) throws MessagingException {
        // The wrapper takes the processed message's session and content and keeps orgMsg, so later
        // writes and unwrap reach the original.
        return new SnotifyImapMessage(processedMsg.getSession(), processedMsg, orgMsg);
    }

    @Override
    public Message unwrap(Message msg) throws MessagingException {
        // Null gives null, a wrapper gives its original, a raw IMAPMessage is returned as is, and
        // any other type throws MessagingException.
        if (msg == null) {
            log.warn("Cannot convert to IMAP message, null parameter received.");
            return null;
        }

        log.debug("Message with message number {} is of type: {}", msg.getMessageNumber(), msg.getClass().getSimpleName());
        if (msg instanceof SnotifyImapMessage) {
            return ((SnotifyImapMessage) msg).getImapMessage();
        }

        if (msg instanceof IMAPMessage) {
            return msg;
        }

        log.error("Message with message number {} is not an IMAPMessage, but: {}", msg.getMessageNumber(), msg.getClass().getName());
        throw new MessagingException("Message with message number " + msg.getMessageNumber() + " is not an IMAPMessage, but: " + msg.getClass().getName());
    }
}
