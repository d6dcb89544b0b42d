/*
 * Stands in for the host type com.atlassian.mail.server.SMTPMailServer so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.mail.server;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;

public interface SMTPMailServer {

    String getDefaultFrom();

    String getPrefix();

    void send(Email email) throws MailException;
}
