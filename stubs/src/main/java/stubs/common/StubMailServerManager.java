/*
 * Stand-in support (no host type): the host's mail server settings: the default SMTP server.
 */
package stubs.common;

import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;

public class StubMailServerManager implements MailServerManager {

    private volatile SMTPMailServer defaultSmtpMailServer;

    /** Set-up: the default SMTP server; null means none is configured. */
    public void setDefaultSMTPMailServer(SMTPMailServer server) {
        this.defaultSmtpMailServer = server;
    }

    @Override
    public SMTPMailServer getDefaultSMTPMailServer() {
        return defaultSmtpMailServer;
    }
}
