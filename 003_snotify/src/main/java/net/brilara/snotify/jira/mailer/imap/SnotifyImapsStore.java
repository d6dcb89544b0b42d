/*
 * Makes the IMAPS store hand out SnotifyImapFolder by putting the folder class into the session
 * properties before IMAPSSLStore's constructor reads them. When the integrity check fails, the
 * property is left unset and the stock folder is used.
 */
package net.brilara.snotify.jira.mailer.imap;

import jakarta.mail.Session;
import jakarta.mail.URLName;

import net.brilara.cryptography.util.SecurityUtil;

import org.eclipse.angus.mail.imap.IMAPSSLStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the entry point to activate our IMAP folder implementation for IMAPS.
 */
public class SnotifyImapsStore extends IMAPSSLStore {
    private static final Logger log = LoggerFactory.getLogger(SnotifyImapsStore.class);

    /**
     * Same as in SnotifyImapStore, but the SSL store reads the folder class under its own store
     * name "imaps".
     */
    private static final Session addFolderProperty(final Session session) {
        if (SecurityUtil.checkSelfIntegrity()) {
            session.getProperties().put("mail.imaps.folder.class", SnotifyImapFolder.class.getName());
        } else {
            log.error("Signature of the add-on is not correct. To protect underlying system, the add-on will be disabled, as it has been tampered with.");
        }

        return session;
    }

    /**
     * The helper runs inside the super call because nothing may run before it, and the folder
     * class must already be in the session when the superclass is built.
     */
    public SnotifyImapsStore(final Session session, final URLName url) {
        // Use the session that contains our adjusted class property
        super(addFolderProperty(session), url);
        log.debug("Using the add-on's IMAPS store implementation to receive emails.");
        log.trace("Session properties used: {}", session.getProperties());

        SecurityUtil.getProvider();
    }
}
