/*
 * Concrete IMAP folder that builds on the transforming base folder and marks retrieved messages
 * carrying a true X-Do-Not-Send header as deleted when the folder is open read-write. Each
 * retrieval override calls the base version, which already returns transformed messages, and then
 * passes the result to expungeDoNotSend before returning it unchanged. Its transformer is built
 * from the application and user properties through AtlassianIncomingMailHandler.
 */
package net.brilara.snotify.jira.mailer.imap;

import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.search.SearchTerm;

import net.brilara.cryptography.util.MessageUtil;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.jira.mailer.AtlassianIncomingMailHandler;
import net.brilara.snotify.jira.mailer.util.PropertiesUtil;

import org.eclipse.angus.mail.imap.IMAPStore;
import org.eclipse.angus.mail.imap.SortTerm;
import org.eclipse.angus.mail.imap.protocol.ListInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnotifyImapFolder extends ASnotifyImapFolder {
    private static final Logger log = LoggerFactory.getLogger(SnotifyImapFolder.class);

    public SnotifyImapFolder(ListInfo li, IMAPStore store) {
        super(li, store);
        log.debug("Using S/Notify IMAP folder implementation to receive emails.");
    }

    public SnotifyImapFolder(String fullName, char separator, IMAPStore store, Boolean isNamespace) {
        super(fullName, separator, store, isNamespace);
        log.debug("Using S/Notify IMAP folder implementation to receive emails.");
    }

    @Override
    public synchronized Message getMessageByUID(long uid) throws MessagingException {
        // The header is read from the transformed message returned by the base class, and a
        // flagged message is still returned to the caller.
        final Message msg = super.getMessageByUID(uid);
        expungeDoNotSend(msg);
        return msg;
    }

    @Override
    public synchronized Message[] getMessagesByUID(long start, long end) throws MessagingException {
        final Message[] msgs = super.getMessagesByUID(start, end);
        expungeDoNotSend(msgs);
        return msgs;
    }

    @Override
    public synchronized Message[] getMessagesByUID(long[] uids) throws MessagingException {
        final Message[] msgs = super.getMessagesByUID(uids);
        expungeDoNotSend(msgs);
        return msgs;
    }

    @Override
    public synchronized Message[] getMessagesByUIDChangedSince(long start, long end, long modseq) throws MessagingException {
        final Message[] msgs = super.getMessagesByUIDChangedSince(start, end, modseq);
        expungeDoNotSend(msgs);
        return msgs;
    }

    @Override
    public synchronized Message getMessage(int msgnum) throws MessagingException {
        final Message msg = super.getMessage(msgnum);
        expungeDoNotSend(msg);
        return msg;
    }

    @Override
    public synchronized Message[] getMessages() throws MessagingException {
        final Message[] msgs = super.getMessages();
        expungeDoNotSend(msgs);
        return msgs;
    }

    @Override
    public synchronized Message[] getSortedMessages(SortTerm[] term, SearchTerm sterm) throws MessagingException {
        final Message[] msgs = super.getSortedMessages(term, sterm);
        expungeDoNotSend(msgs);
        return msgs;
    }

    @Override
    public synchronized Message[] search(SearchTerm term) throws MessagingException {
        final Message[] msgs = super.search(term);
        expungeDoNotSend(msgs);
        return msgs;
    }

    @Override
    public synchronized Message[] search(SearchTerm term, Message[] msgs) throws MessagingException {
        // The base class unwraps the caller's msgs, so both wrapped and raw messages work here.
        final Message[] messages = super.search(term, msgs);
        expungeDoNotSend(messages);
        return messages;
    }

    /**
     * This only sets the deleted flag; the messages leave the mailbox when the folder is later
     * expunged, not in this call.
     */
    private void expungeDoNotSend(final Message... msgs) throws MessagingException {
        // mode is the Folder field set on open; in a read-only or closed folder no flag is written
        // and the messages pass through untouched.
        if (msgs == null || mode != READ_WRITE) {
            return;
        }

        for (final Message msg : msgs) {
            if (msg != null) {
                final String[] header = msg.getHeader("X-Do-Not-Send");
                // Only the first header value counts, and parseBoolean ignores case: "True" marks
                // the message, while "yes" or an empty value does not.
                if (header != null && header.length != 0 && Boolean.parseBoolean(header[0])) {
                    log.info("Message with ID {} has a 'do not send'-header of S/Notify. This message should not be here and will be deleted.", MessageUtil.getMessageId(msg));
                    // On a SnotifyImapMessage, Message.setFlag calls setFlags, which that class
                    // forwards to the original IMAP message, so the deleted flag is set on both
                    // the server copy and the wrapper.
                    msg.setFlag(Flags.Flag.DELETED, true);
                }
            }
        }
    }

    @Override
    protected ImapMessageTransformer createMessageTransformer() {
        final ISnotifyAppProperties appProps = getAppProps();
        final AtlassianIncomingMailHandler handler = new AtlassianIncomingMailHandler(appProps, getUserProps());
        return new ImapMessageTransformer(handler.createConfiguration());
    }

    private ISnotifyAppProperties getAppProps() {
        return PropertiesUtil.getAppProps();
    }

    private ISnotifyUserProperties getUserProps() {
        return PropertiesUtil.getUserProps();
    }
}
