/*
 * Wraps an IMAP folder so that every message it hands out passes through an
 * ImapMessageTransformer, and every message handed back to it is turned back into the underlying
 * IMAP message first. Read methods call the IMAPFolder version and then transformMessage or
 * transformMessages on its result. Write and flag methods call transformer.unwrap on their
 * arguments and then the IMAPFolder version. The transformer is made once per folder by the
 * abstract createMessageTransformer during construction and is shared by all these methods. Every
 * override is synchronized like its IMAPFolder counterpart, so transformation and unwrapping run
 * under the folder's monitor.
 */
package net.brilara.snotify.jira.mailer.imap;

import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.search.SearchTerm;

import java.util.Arrays;

import net.brilara.cryptography.LazyLog;

import org.eclipse.angus.mail.imap.AppendUID;
import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IMAPMessage;
import org.eclipse.angus.mail.imap.IMAPStore;
import org.eclipse.angus.mail.imap.SortTerm;
import org.eclipse.angus.mail.imap.protocol.ListInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ASnotifyImapFolder extends IMAPFolder {
    private static final Logger log = LoggerFactory.getLogger(ASnotifyImapFolder.class);

    /**
     * Set once in each constructor and never null afterwards, because a null result aborts
     * construction; every override below dereferences it without a check.
     */
    private final ImapMessageTransformer transformer;

    public ASnotifyImapFolder(ListInfo li, IMAPStore store) {
        super(li, store);
        log.trace("S/Notify IMAP folder implementation: {}", getClass().getName());

        // createMessageTransformer runs here, after super returns but before any subclass
        // constructor body or field initializer, so an override must not rely on subclass instance
        // fields; SnotifyImapFolder's version only uses static property accessors.
        transformer = createMessageTransformer();
        if (transformer == null) {
            throw new IllegalStateException("Transformer must not be null.");
        }
    }

    public ASnotifyImapFolder(String fullName, char separator, IMAPStore store, Boolean isNamespace) {
        super(fullName, separator, store, isNamespace);
        log.trace("S/Notify IMAP folder implementation: {}", getClass().getName());

        // Same order and null rule as the ListInfo constructor, so both ways of creating the
        // folder end with a usable transformer.
        transformer = createMessageTransformer();
        if (transformer == null) {
            throw new IllegalStateException("Transformer must not be null.");
        }
    }

    @Override
    public synchronized Message getMessageByUID(long uid) throws MessagingException {
        log.trace("S/Notify IMAP folder method called to retrieve messages: getMessageByUID({})", uid);

        // The raw IMAP message is fetched first and then handed to the transformer, which in
        // ImapMessageTransformer builds the result through wrap as a SnotifyImapMessage holding
        // this raw message.
        Message orgMsg = super.getMessageByUID(uid);
        return transformer.transformMessage(orgMsg);
    }

    @Override
    public synchronized Message[] getMessagesByUID(long start, long end) throws MessagingException {
        log.trace("S/Notify IMAP folder method called to retrieve messages: getMessageByUID({}, {})", start, end);

        // The whole result array is transformed in one call, so callers get transformed messages
        // for a UID range just as for a single UID.
        Message[] orgMsgs = super.getMessagesByUID(start, end);
        return transformer.transformMessages(orgMsgs);
    }

    @Override
    public synchronized Message[] getMessagesByUID(long[] uids) throws MessagingException {
        log.trace("S/Notify IMAP folder method called to retrieve messages: getMessagesByUID({})", new LazyLog(() -> Arrays.toString(uids)));

        Message[] orgMsgs = super.getMessagesByUID(uids);
        return transformer.transformMessages(orgMsgs);
    }

    @Override
    public synchronized Message[] getMessagesByUIDChangedSince(long start, long end, long modseq) throws MessagingException {
        log.trace("S/Notify IMAP folder method called to retrieve messages: getMessagesByUIDChangedSince({}, {}, {})", start, end, modseq);

        Message[] orgMsgs = super.getMessagesByUIDChangedSince(start, end, modseq);
        return transformer.transformMessages(orgMsgs);
    }

    @Override
    public synchronized Message getMessage(int msgnum) throws MessagingException {
        log.trace("S/Notify IMAP folder method called to retrieve messages: getMessage({})", msgnum);

        Message orgMsg = super.getMessage(msgnum);
        return transformer.transformMessage(orgMsg);
    }

    @Override
    public synchronized Message[] getMessages() throws MessagingException {
        log.trace("S/Notify IMAP folder method called to retrieve messages: getMessages()");

        Message[] orgMsgs = super.getMessages();
        return transformer.transformMessages(orgMsgs);
    }

    @Override
    public synchronized Message[] getSortedMessages(SortTerm[] term, SearchTerm sterm) throws MessagingException {
        log.trace("S/Notify IMAP folder method called to retrieve messages: getSortedMessages({}, {})", new LazyLog(() -> Arrays.toString(term)), sterm);

        // Sorting and the search term are applied by IMAPFolder to the raw messages; only the
        // ordered result is transformed.
        Message[] orgMsgs = super.getSortedMessages(term, sterm);
        return transformer.transformMessages(orgMsgs);
    }

    @Override
    public synchronized Message[] search(SearchTerm term) throws MessagingException {
        log.trace("S/Notify IMAP folder method called to retrieve messages: search({})", term);

        Message[] orgMsgs = super.search(term);
        return transformer.transformMessages(orgMsgs);
    }

    @Override
    public synchronized void appendMessages(Message[] msgs) throws MessagingException {
        log.trace("S/Notify IMAP folder method called to change messages: appendMessages({})", new LazyLog(() -> Arrays.toString(msgs)));

        // Callers may pass wrappers obtained from this folder; unwrapping hands IMAPFolder the
        // original IMAPMessage objects in place of the wrappers.
        Message[] imapMsgs = transformer.unwrap(msgs);
        super.appendMessages(imapMsgs);
    }

    @Override
    public synchronized AppendUID[] appendUIDMessages(Message[] msgs) throws MessagingException {
        log.trace("S/Notify IMAP folder method called to change messages: appendUIDMessages({})", new LazyLog(() -> Arrays.toString(msgs)));

        Message[] imapMsgs = transformer.unwrap(msgs);
        return super.appendUIDMessages(imapMsgs);
    }

    @Override
    public synchronized void copyMessages(Message[] msgs, Folder folder) throws MessagingException {
        log.trace("S/Notify IMAP folder method called to change messages: copyMessages({}, {})", new LazyLog(() -> Arrays.toString(msgs)), folder);

        Message[] imapMsgs = transformer.unwrap(msgs);
        // Same unwrap-first step as appendMessages, so copy, move, expunge and flag changes below
        // all receive IMAPMessage instances rather than wrappers.
        super.copyMessages(imapMsgs, folder);
    }

    @Override
    public synchronized AppendUID[] copyUIDMessages(Message[] msgs, Folder folder) throws MessagingException {
        log.trace("S/Notify IMAP folder method called to change messages: copyUIDMessages({}, {})", new LazyLog(() -> Arrays.toString(msgs)), folder);

        Message[] imapMsgs = transformer.unwrap(msgs);
        return super.copyUIDMessages(imapMsgs, folder);
    }

    @Override
    public synchronized Message[] expunge(Message[] msgs) throws MessagingException {
        log.trace("S/Notify IMAP folder method called to change messages: expunge({})", new LazyLog(() -> Arrays.toString(msgs)));

        Message[] imapMsgs = transformer.unwrap(msgs);
        return super.expunge(imapMsgs);
    }

    @Override
    public synchronized long getUID(Message message) throws MessagingException {
        log.trace("S/Notify IMAP folder method called to change messages: getUID({})", message);

        // getUID on a wrapper reaches its original, so a UID taken from a transformed message can
        // be fed back to getMessageByUID.
        Message imapMsg = transformer.unwrap(message);
        return super.getUID(imapMsg);
    }

    @Override
    public synchronized void moveMessages(Message[] msgs, Folder folder) throws MessagingException {
        log.trace("S/Notify IMAP folder method called to change messages: moveMessages({}, {})", new LazyLog(() -> Arrays.toString(msgs)), folder);

        Message[] imapMsgs = transformer.unwrap(msgs);
        super.moveMessages(imapMsgs, folder);
    }

    @Override
    public synchronized AppendUID[] moveUIDMessages(Message[] msgs, Folder folder) throws MessagingException {
        log.trace("S/Notify IMAP folder method called to change messages: moveUIDMessages({}, {})", new LazyLog(() -> Arrays.toString(msgs)), folder);

        Message[] imapMsgs = transformer.unwrap(msgs);
        return super.moveUIDMessages(imapMsgs, folder);
    }

    @Override
    public synchronized void setFlags(Message[] msgs, Flags flag, boolean value) throws MessagingException {
        log.trace("S/Notify IMAP folder method called to change messages: setFlags({}, {}, {})", new LazyLog(() -> Arrays.toString(msgs)), flag, value);

        Message[] imapMsgs = transformer.unwrap(msgs);
        super.setFlags(imapMsgs, flag, value);
    }

    @Override
    public synchronized Message[] search(SearchTerm term, Message[] msgs) throws MessagingException {
        log.trace("S/Notify IMAP folder method called to retrieve messages: search({}, {})", term, new LazyLog(() -> Arrays.toString(msgs)));

        // The message list is unwrapped for IMAPFolder and the matches are transformed again, so
        // wrappers go in and wrappers come out.
        Message[] imapMsgs = transformer.unwrap(msgs);
        Message[] orgMsgs = super.search(term, imapMsgs);
        return transformer.transformMessages(orgMsgs);
    }

    @Override
    public synchronized void fetch(Message[] msgs, FetchProfile fp) throws MessagingException {
        log.trace("S/Notify IMAP folder method called to change messages: fetch({}, {})", new LazyLog(() -> Arrays.toString(msgs)), fp);

        // A null or empty array returns at once: there is nothing to fetch or replace.
        if (msgs == null || msgs.length == 0) {
            return;
        }

        // If the array cannot hold S/Notify messages, fall back to the default behaviour.
        if (!msgs.getClass().isAssignableFrom(SnotifyImapMessage[].class)) {
            // The check passes only when the array's runtime type can hold a SnotifyImapMessage,
            // for example Message[] or MimeMessage[]. An IMAPMessage[] fails it, because storing a
            // wrapper into it would throw ArrayStoreException, so that array gets the plain
            // IMAPFolder fetch.
            log.warn("Cannot transform messages as given array is not compatible with S/Notify. Arrays class: {}", msgs.getClass());
            super.fetch(msgs, fp);
            return;
        }

        // Replace the entries of the given array with the transformed messages.
        Message[] transformedMsgs = transformer.transformMessages(msgs);
        // In this branch IMAPFolder.fetch is not called; the caller's array is overwritten in
        // place, index for index, which is how this void method hands the transformed messages
        // back.
        System.arraycopy(transformedMsgs, 0, msgs, 0, transformedMsgs.length);
    }

    /**
     * Called once from each constructor; it must return a non-null transformer or construction
     * fails with IllegalStateException.
     */
    protected abstract ImapMessageTransformer createMessageTransformer();

    /**
     * The IMAPMessage return type rules out returning wrappers, so this hook only traces and
     * returns the raw message.
     */
    @Override
    protected IMAPMessage getMessageBySeqNumber(int seqnum) {
        log.trace("S/Notify IMAP folder method called to retrieve messages: getMessageBySeqNumber({})", seqnum);

        return super.getMessageBySeqNumber(seqnum);
    }

    /**
     * Same as getMessageBySeqNumber: it traces the sequence numbers and returns raw IMAPMessage
     * objects.
     */
    @Override
    protected IMAPMessage[] getMessagesBySeqNumbers(int[] seqnums) {
        log.trace("S/Notify IMAP folder method called to retrieve messages: getMessagesBySeqNumbers({})", new LazyLog(() -> Arrays.toString(seqnums)));

        return super.getMessagesBySeqNumbers(seqnums);
    }

    /**
     * Only traces before IMAPFolder creates the raw message object; it applies no transformation.
     */
    @Override
    protected IMAPMessage newIMAPMessage(int msgnum) {
        log.trace("S/Notify IMAP folder method called to retrieve messages: newIMAPMessage({})", msgnum);

        return super.newIMAPMessage(msgnum);
    }
}
