/*
 * Stands in for the host type com.atlassian.mail.MailFactory so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.mail;

import com.atlassian.mail.server.MailServerManager;

/** Static access to the mail server manager; set-up hands in the same object the component registries hold. */
public class MailFactory {

    private static volatile MailServerManager serverManager;

    /** Set-up: the manager behind {@link #getServerManager()}. */
    public static void register(MailServerManager manager) {
        serverManager = manager;
    }

    public static MailServerManager getServerManager() {
        return serverManager;
    }
}
