/*
 * Declares a Jakarta Mail store provider that binds the "imaps" protocol to SnotifyImapsStore, and
 * the constructor hands it to MailProviderEnforcer only when shouldEnforce() returns true.
 */
package net.brilara.snotify.jira.mailer.provider;

import jakarta.mail.Provider;

import net.brilara.snotify.atlassian.mailer.util.MailProviderEnforcer;
import net.brilara.snotify.jira.mailer.imap.SnotifyImapsStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service provider for S/Notify receiving mails via IMAPS.
 */
public class SnotifyImapsProvider extends Provider {
  private static final Logger log = LoggerFactory.getLogger(SnotifyImapsProvider.class);

  /**
   * Constructs a new instance of this provider.
   */
  public SnotifyImapsProvider() {
    super(
        Type.STORE, "imaps", SnotifyImapsStore.class.getName(),
        "Example Vendor, http://www.vendor.example", null);
    log.debug("S/Notify IMAP SSL Store provider instantiated.");

    // This runs after super(), so the enforcer gets this provider with its type, protocol and
    // class name already set.
    if (MailProviderEnforcer.INSTANCE.shouldEnforce())
      MailProviderEnforcer.INSTANCE.enforceProvider(this);
  }
}
