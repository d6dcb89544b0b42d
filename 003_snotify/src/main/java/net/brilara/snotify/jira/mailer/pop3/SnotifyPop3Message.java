/*
 * Keeps flag changes on a processed copy in step with the POP3Message it came from, and reports
 * that message's folder as its own.
 */
package net.brilara.snotify.jira.mailer.pop3;

import jakarta.mail.Flags;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import net.brilara.snotify.atlassian.mailer.SnotifyMimeMessage;

import org.eclipse.angus.mail.pop3.POP3Message;

/**
 * Processed copy of a POP3 message that keeps a link to the original. Flags are set on the
 * original as well, because the POP3 folder deletes the messages it holds that are flagged
 * deleted when it is closed with expunge.
 */
public class SnotifyPop3Message extends SnotifyMimeMessage {
    private final POP3Message pop3Msg;

    public SnotifyPop3Message(final Session session, final MimeMessage msg, final POP3Message pop3Msg) throws MessagingException {
        super(session, msg);
        // Checked after super(...), which must come first, but before pop3Msg is used.
        if (pop3Msg == null) {
            throw new IllegalArgumentException("POP3 Message must not be null.");
        }

        // Copy all flags; pop3Msg is still null here, so they are not written back to the original.
        setFlags((Flags) pop3Msg.getFlags().clone(), true);

        this.folder = pop3Msg.getFolder();
        this.pop3Msg = pop3Msg;
    }

    /**
     * @return Returns the original POP3 message.
     */
    public POP3Message getPop3Message() {
        return pop3Msg;
    }

    @Override
    public synchronized void setFlags(Flags flag, boolean set) throws MessagingException {
        // pop3Msg is null only while the constructor copies the flags.
        if (pop3Msg != null) {
            // The original is updated first; if that throws, this copy keeps its old flags.
            pop3Msg.setFlags(flag, set);
        }

        // This copy's flags are always updated as well, so reads from the copy match the original.
        super.setFlags(flag, set);
    }
}
