/*
 * Installs SnotifyImapFolder as the IMAP folder class for a session before the IMAPStore base
 * constructor uses that session, provided the self-integrity check passes.
 */
package net.brilara.snotify.jira.mailer.imap;

import jakarta.mail.Session;
import jakarta.mail.URLName;

import net.brilara.cryptography.util.SecurityUtil;

import org.eclipse.angus.mail.imap.IMAPStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the entry point to activate our IMAP folder implementation.
 */
public class SnotifyImapStore extends IMAPStore {
    private static final Logger log = LoggerFactory.getLogger(SnotifyImapStore.class);

    /**
     * This runs as an argument to super, so the property is in place before IMAPStore reads it. It
     * changes the session's own Properties object, so other stores built from the same session see
     * it too. If the check fails, the property is left unset and IMAPStore keeps its default
     * folder class, so no message is transformed.
     */
    private static final Session addFolderProperty(final Session session) {
        if (SecurityUtil.checkSelfIntegrity()) {
            session.getProperties().put("mail.imap.folder.class", SnotifyImapFolder.class.getName());
        } else {
            log.error("Signature of S/Notify is not correct. To protect underlying system, S/Notify will be disabled, as it has been tampered with.");
        }

        return session;
    }

    public SnotifyImapStore(final Session session, final URLName url) {
        // Use the session that contains our adjusted class property
        super(addFolderProperty(session), url);
        log.debug("Using S/Notify IMAP store implementation to receive emails.");
        log.trace("Session properties used: {}", session.getProperties());

        SecurityUtil.getProvider();
    }
}
