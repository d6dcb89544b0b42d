/*
 * Message wrapper that pairs transformed MIME content with the original IMAP message it came from.
 * Flags are copied from the original at construction. Most header, address, content and flag
 * setters write to the original first and then to the wrapper, so the two stay in step. Line count
 * and received date come from the original only, and getImapMessage exposes it for
 * ImapMessageTransformer.unwrap.
 */
package net.brilara.snotify.jira.mailer.imap;

import jakarta.activation.DataHandler;
import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.util.Date;

import net.brilara.snotify.atlassian.mailer.SnotifyMimeMessage;

import org.eclipse.angus.mail.imap.IMAPMessage;

public class SnotifyImapMessage extends SnotifyMimeMessage {
    /**
     * Non-null once construction finishes; the null checks in the setters cover calls made before
     * it is assigned.
     */
    private final IMAPMessage imapMsg;

    public SnotifyImapMessage(final Session session, final MimeMessage msg, final IMAPMessage imapMsg) throws MessagingException {
        super(session, msg);
        if (imapMsg == null) {
            throw new IllegalArgumentException("IMAP Message must not be null.");
        }

        // Copy all flags
        setFlags((Flags) imapMsg.getFlags().clone(), true);

        // folder is Message's protected field, so getFolder on the wrapper reports the folder the
        // original lives in.
        this.folder = imapMsg.getFolder();
        this.imapMsg = imapMsg;
    }

    /**
     * @return Returns the original IMAP message.
     */
    public IMAPMessage getImapMessage() {
        return imapMsg;
    }

    @Override
    public synchronized void setFlags(Flags flag, boolean set) throws MessagingException {
        if (imapMsg != null) {
            // The original is updated first: if its setter throws, the exception propagates and
            // the wrapper's flags stay as they were.
            imapMsg.setFlags(flag, set);
        }

        super.setFlags(flag, set);
    }

    public int getLineCount() throws MessagingException {
        // Read from the original IMAP message rather than the transformed content; imapMsg is
        // non-null once construction has finished.
        return imapMsg.getLineCount();
    }

    public Date getReceivedDate() throws MessagingException {
        // Same as getLineCount: the server's received date of the original is returned, not a
        // value held by the wrapper.
        return imapMsg.getReceivedDate();
    }

    @Override
    public void addFrom(final Address[] addresses) throws MessagingException {
        if (imapMsg != null) {
            imapMsg.addFrom(addresses);
        }

        super.addFrom(addresses);
    }

    @Override
    public void addHeader(final String name, final String value) throws MessagingException {
        if (imapMsg != null) {
            // The same original-then-wrapper order as setFlags, so a failure on the original
            // leaves the wrapper unchanged; the setters below follow it too.
            imapMsg.addHeader(name, value);
        }

        super.addHeader(name, value);
    }

    @Override
    public void addHeaderLine(final String line) throws MessagingException {
        if (imapMsg != null) {
            imapMsg.addHeaderLine(line);
        }

        super.addHeaderLine(line);
    }

    @Override
    public void addRecipients(final Message.RecipientType type, final Address[] addresses) throws MessagingException {
        if (imapMsg != null) {
            imapMsg.addRecipients(type, addresses);
        }

        super.addRecipients(type, addresses);
    }

    @Override
    public void removeHeader(final String name) throws MessagingException {
        if (imapMsg != null) {
            imapMsg.removeHeader(name);
        }

        super.removeHeader(name);
    }

    public void setContentID(final String cid) throws MessagingException {
        // Only applied to the original IMAP message
        if (imapMsg != null) {
            imapMsg.setContentID(cid);
        }
    }

    @Override
    public void setContentLanguage(final String[] languages) throws MessagingException {
        if (imapMsg != null) {
            imapMsg.setContentLanguage(languages);
        }

        super.setContentLanguage(languages);
    }

    @Override
    public void setContentMD5(final String md5) throws MessagingException {
        if (imapMsg != null) {
            imapMsg.setContentMD5(md5);
        }

        super.setContentMD5(md5);
    }

    @Override
    public synchronized void setDataHandler(final DataHandler content) throws MessagingException {
        if (imapMsg != null) {
            // The new content goes to both objects, so the wrapper's content and the original's
            // stay identical after this call.
            imapMsg.setDataHandler(content);
        }

        super.setDataHandler(content);
    }

    @Override
    public void setDescription(final String description, final String charset) throws MessagingException {
        if (imapMsg != null) {
            imapMsg.setDescription(description, charset);
        }

        super.setDescription(description, charset);
    }

    @Override
    public void setDisposition(final String disposition) throws MessagingException {
        if (imapMsg != null) {
            imapMsg.setDisposition(disposition);
        }

        super.setDisposition(disposition);
    }

    @Override
    public void setFileName(final String filename) throws MessagingException {
        if (imapMsg != null) {
            imapMsg.setFileName(filename);
        }

        super.setFileName(filename);
    }

    @Override
    public void setFrom(final Address address) throws MessagingException {
        if (imapMsg != null) {
            imapMsg.setFrom(address);
        }

        super.setFrom(address);
    }

    @Override
    public void setHeader(final String name, final String value) throws MessagingException {
        if (imapMsg != null) {
            imapMsg.setHeader(name, value);
        }

        super.setHeader(name, value);
    }

    @Override
    public void setRecipients(final Message.RecipientType type, final Address[] addresses) throws MessagingException {
        if (imapMsg != null) {
            imapMsg.setRecipients(type, addresses);
        }

        super.setRecipients(type, addresses);
    }

    @Override
    public void setReplyTo(final Address[] addresses) throws MessagingException {
        if (imapMsg != null) {
            imapMsg.setReplyTo(addresses);
        }

        super.setReplyTo(addresses);
    }

    @Override
    public void setSender(final Address address) throws MessagingException {
        if (imapMsg != null) {
            imapMsg.setSender(address);
        }

        super.setSender(address);
    }

    @Override
    public void setSentDate(final Date d) throws MessagingException {
        if (imapMsg != null) {
            imapMsg.setSentDate(d);
        }

        super.setSentDate(d);
    }

    @Override
    public void setSubject(final String subject, final String charset) throws MessagingException {
        if (imapMsg != null) {
            imapMsg.setSubject(subject, charset);
        }

        super.setSubject(subject, charset);
    }
}
