/*
 * Builds one Pop3MessageTransformer per folder from the app and user properties held by
 * PropertiesUtil. getMessage and fetch give out transformed messages, while getUID unwraps its
 * argument before asking POP3Folder.
 */
package net.brilara.snotify.jira.mailer.pop3;

import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;

import net.brilara.cryptography.util.MessageUtil;
import net.brilara.snotify.jira.mailer.AtlassianIncomingMailHandler;
import net.brilara.snotify.jira.mailer.util.PropertiesUtil;

import org.eclipse.angus.mail.pop3.POP3Folder;
import org.eclipse.angus.mail.pop3.POP3Store;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Folder that SnotifyPop3Store and SnotifyPop3sStore hand out. Every read of the folder ends in
 * getMessage(int), which gives callers the transformed message and marks messages that carry a
 * true X-Do-Not-Send header as deleted. The superclass keeps its own POP3Message objects, so
 * close(true) deletes what the wrappers flagged.
 */
public class SnotifyPop3Folder extends POP3Folder {
    private static final Logger log = LoggerFactory.getLogger(SnotifyPop3Folder.class);

    private final Pop3MessageTransformer transformer;

    public SnotifyPop3Folder(final POP3Store store, final String name) {
        super(store, name);
        log.debug("Using the add-on's POP3 folder implementation to receive emails.");
        // Built here because the store creates the folder from only itself and a name.
        final AtlassianIncomingMailHandler handler = new AtlassianIncomingMailHandler(PropertiesUtil.getAppProps(), PropertiesUtil.getUserProps());
        transformer = new Pop3MessageTransformer(handler.createConfiguration());
    }

    @Override
    public synchronized Message getMessage(int msgnum) throws MessagingException {
        log.trace("The add-on's POP3 folder method called to retrieve messages: getMessage({})", msgnum);

        // super.getMessage keeps the superclass's own POP3Message; only the object handed to the
        // caller is replaced.
        final Message msg = transformer.transformMessage(super.getMessage(msgnum));
        // Runs on the transformed message, whose setFlags also flags the original.
        expungeDoNotSend(msg);
        return msg;
    }

    @Override
    public synchronized String getUID(Message msg) throws MessagingException {
        // POP3Folder looks up UIDs for its own messages, so a wrapper is unwrapped first.
        return super.getUID(transformer.unwrap(msg));
    }

    @Override
    public synchronized void fetch(Message[] msgs, FetchProfile fp) throws MessagingException {
        if (msgs == null || msgs.length == 0) {
            return;
        }

        // If the array cannot hold the add-on's messages, fall back to the default behaviour.
        if (!msgs.getClass().isAssignableFrom(SnotifyPop3Message[].class)) {
            // Reached, for example, with a POP3Message[], which cannot hold a SnotifyPop3Message;
            // a plain Message[] passes the check.
            log.warn("Cannot transform messages as given array is not compatible with the add-on. Arrays class: {}", msgs.getClass());
            super.fetch(msgs, fp);
            return;
        }

        // Replace the entries of the given array with the transformed messages.
        final Message[] transformedMsgs = transformer.transformMessages(msgs);
        // fetch returns nothing, so the results go back into the caller's array; the copy uses the
        // transformed length, which must not exceed msgs.length.
        System.arraycopy(transformedMsgs, 0, msgs, 0, transformedMsgs.length);
    }

    private void expungeDoNotSend(final Message msg) throws MessagingException {
        // As in the IMAP folder: only in READ_WRITE mode, only the first header value counts.
        if (msg == null || mode != READ_WRITE) {
            return;
        }
        // getHeader gives null when the header is absent.
        final String[] header = msg.getHeader("X-Do-Not-Send");
        // Example: "TRUE" deletes, since parseBoolean ignores case, while "yes", or "true" only in
        // a second header value, keeps the message.
        if (header != null && header.length != 0 && Boolean.parseBoolean(header[0])) {
            log.info("Message with ID {} has a 'do not send'-header of the add-on. This message should not be here and will be deleted.", MessageUtil.getMessageId(msg));
            // Only sets the flag; the message goes when the folder is closed with expunge.
            msg.setFlag(Flags.Flag.DELETED, true);
        }
    }
}
