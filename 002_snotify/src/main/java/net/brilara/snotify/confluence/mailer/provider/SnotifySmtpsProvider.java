/*
 * Declares a JavaMail TRANSPORT provider for the "smtps" protocol whose implementation class is
 * SnotifySmtpsTransport, so a mail session creates that transport by class name.
 */
package net.brilara.snotify.confluence.mailer.provider;

import jakarta.mail.Provider;

import net.brilara.snotify.atlassian.mailer.util.MailProviderEnforcer;
import net.brilara.snotify.confluence.mailer.smtp.SnotifySmtpsTransport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnotifySmtpsProvider extends Provider {

  private static final Logger log = LoggerFactory.getLogger(SnotifySmtpsProvider.class);

  public SnotifySmtpsProvider() {
    super(Provider.Type.TRANSPORT, "smtps", SnotifySmtpsTransport.class.getName(),
        "Example Vendor, http://www.vendor.example", null);

    log.debug("S/Notify SMTPS Transport provider instantiated.");
    // The provider is passed to the enforcer only when it reports that enforcement applies;
    // otherwise construction just logs.
    if (MailProviderEnforcer.INSTANCE.shouldEnforce()) {
      MailProviderEnforcer.INSTANCE.enforceProvider(this);
    }
  }

}
