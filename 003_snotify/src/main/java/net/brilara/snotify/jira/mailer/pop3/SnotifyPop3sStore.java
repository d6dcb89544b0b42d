/*
 * Builds the POP3S store by handing SnotifyPop3Store the protocol name "pop3s" and the SSL flag
 * set to true, so it behaves as the POP3 store over SSL.
 */
package net.brilara.snotify.jira.mailer.pop3;

import jakarta.mail.Session;
import jakarta.mail.URLName;

/**
 * This class is the entry point to activate our POP3 folder implementation for POP3S. It is
 * SnotifyPop3Store with the protocol name and SSL flag of POP3SSLStore.
 */
public class SnotifyPop3sStore extends SnotifyPop3Store {

    public SnotifyPop3sStore(final Session session, final URLName url) {
        super(session, url, "pop3s", true);
    }
}
