/*
 * Gives POP3 the add-on's folder: each getFolder call still asks the superclass, then returns a
 * new SnotifyPop3Folder for the same name if the integrity check passed when the store was built.
 * The protected constructor lets an SSL subclass pass its own protocol name and SSL flag.
 */
package net.brilara.snotify.jira.mailer.pop3;

import java.util.Locale;

import jakarta.mail.Folder;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.URLName;

import net.brilara.cryptography.util.SecurityUtil;

import org.eclipse.angus.mail.pop3.POP3Store;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the entry point to activate our POP3 folder implementation. POP3Store has no
 * folder class property, so the folder is replaced in getFolder.
 */
public class SnotifyPop3Store extends POP3Store {
    /**
     * The logger comes from getClass(), so a subclass logs under its own class name.
     */
    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * If the integrity check fails, the stock POP3 folder is used.
     */
    private final boolean snotifyFolder;

    public SnotifyPop3Store(final Session session, final URLName url) {
        this(session, url, "pop3", false);
    }

    /**
     * For SnotifyPop3sStore: the protocol name and SSL flag that POP3SSLStore passes.
     */
    protected SnotifyPop3Store(final Session session, final URLName url, final String name, final boolean isSSL) {
        super(session, url, name, isSSL);
        // Checked once per store; every folder handed out later follows this result.
        this.snotifyFolder = SecurityUtil.checkSelfIntegrity();
        if (!this.snotifyFolder) {
            log.error("Signature of the add-on is not correct. To protect underlying system, the add-on will be disabled, as it has been tampered with.");
        }
        log.debug("Using the add-on's {} store implementation to receive emails.", name.toUpperCase(Locale.ROOT));
        log.trace("Session properties used: {}", session.getProperties());

        SecurityUtil.getProvider();
    }

    @Override
    public Folder getFolder(final String name) throws MessagingException {
        // The superclass checks the connection first.
        final Folder folder = super.getFolder(name);
        // Each call returns a new folder object; the superclass folder is made first, so its
        // connection check still runs.
        return this.snotifyFolder ? new SnotifyPop3Folder(this, name) : folder;
    }

    @Override
    public Folder getFolder(final URLName url) throws MessagingException {
        final Folder folder = super.getFolder(url);
        // url.getFile() gives the folder name part of the URL.
        return this.snotifyFolder ? new SnotifyPop3Folder(this, url.getFile()) : folder;
    }
}
