/*
 * Declares a Jakarta Mail transport provider that binds the "smtps" protocol to
 * SnotifySmtpsTransport, and the constructor hands it to MailProviderEnforcer only when
 * shouldEnforce() returns true.
 */
package net.brilara.snotify.jira.mailer.provider;

import jakarta.mail.Provider;

import net.brilara.snotify.atlassian.mailer.util.MailProviderEnforcer;
import net.brilara.snotify.jira.mailer.smtp.SnotifySmtpsTransport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service provider for S/Notify sending mails via SMTPS.
 */
public class SnotifySmtpsProvider extends Provider {
  private static final Logger log = LoggerFactory.getLogger(SnotifySmtpsProvider.class);

  /**
   * Constructs a new instance of this provider.
   */
  public SnotifySmtpsProvider() {
    super(
        Type.TRANSPORT, "smtps", SnotifySmtpsTransport.class.getName(),
        "Example Vendor, http://www.vendor.example", null);
    log.debug("S/Notify SMTPS transport provider instantiated.");

    // This runs after super(), so the enforcer gets this provider with its type, protocol and
    // class name already set.
    if (MailProviderEnforcer.INSTANCE.shouldEnforce())
      MailProviderEnforcer.INSTANCE.enforceProvider(this);
  }
}
