/*
 * Declares a Jakarta Mail store provider that binds the "imap" protocol to SnotifyImapStore, and
 * the constructor hands it to MailProviderEnforcer only when shouldEnforce() returns true.
 */
package net.brilara.snotify.jira.mailer.provider;

import jakarta.mail.Provider;

import net.brilara.snotify.atlassian.mailer.util.MailProviderEnforcer;
import net.brilara.snotify.jira.mailer.imap.SnotifyImapStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service provider for S/Notify receiving mails via IMAP.
 */
public class SnotifyImapProvider extends Provider {
  private static final Logger log = LoggerFactory.getLogger(SnotifyImapProvider.class);

  /**
   * Constructs a new instance of this provider.
   */
  public SnotifyImapProvider() {
    super(
        Type.STORE, "imap", SnotifyImapStore.class.getName(),
        "Example Vendor, http://www.vendor.example", null);
    log.debug("S/Notify IMAP Store provider instantiated.");

    // This runs after super(), so the enforcer gets this provider with its type, protocol and
    // class name already set.
    if (MailProviderEnforcer.INSTANCE.shouldEnforce())
      MailProviderEnforcer.INSTANCE.enforceProvider(this);
  }
}
