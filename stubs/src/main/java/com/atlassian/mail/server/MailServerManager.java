/*
 * Stands in for the host type com.atlassian.mail.server.MailServerManager so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.mail.server;

public interface MailServerManager {

    /** Null when no SMTP server is configured. */
    SMTPMailServer getDefaultSMTPMailServer();
}
