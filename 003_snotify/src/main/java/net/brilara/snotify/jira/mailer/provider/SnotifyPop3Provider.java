/*
 * Declares a Jakarta Mail store provider that binds the "pop3" protocol to SnotifyPop3Store, and
 * the constructor hands it to MailProviderEnforcer only when shouldEnforce() returns true.
 */
package net.brilara.snotify.jira.mailer.provider;

import jakarta.mail.Provider;

import net.brilara.snotify.atlassian.mailer.util.MailProviderEnforcer;
import net.brilara.snotify.jira.mailer.pop3.SnotifyPop3Store;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service provider for S/Notify receiving mails via POP3.
 */
public class SnotifyPop3Provider extends Provider {
  private static final Logger log = LoggerFactory.getLogger(SnotifyPop3Provider.class);

  /**
   * Constructs a new instance of this provider.
   */
  public SnotifyPop3Provider() {
    super(
        Type.STORE, "pop3", SnotifyPop3Store.class.getName(),
        "Example Vendor, http://www.vendor.example", null);
    log.debug("S/Notify POP3 Store provider instantiated.");

    // This runs after super(), so the enforcer gets this provider with its type, protocol and
    // class name already set.
    if (MailProviderEnforcer.INSTANCE.shouldEnforce())
      MailProviderEnforcer.INSTANCE.enforceProvider(this);
  }
}
