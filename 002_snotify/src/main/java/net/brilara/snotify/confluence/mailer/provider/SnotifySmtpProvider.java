/*
 * Declares a JavaMail TRANSPORT provider for the "smtp" protocol whose implementation class is
 * SnotifySmtpTransport, so a mail session creates that transport by class name.
 */
package net.brilara.snotify.confluence.mailer.provider;

import jakarta.mail.Provider;

import net.brilara.snotify.atlassian.mailer.util.MailProviderEnforcer;
import net.brilara.snotify.confluence.mailer.smtp.SnotifySmtpTransport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnotifySmtpProvider extends Provider {

  private static final Logger log = LoggerFactory.getLogger(SnotifySmtpProvider.class);

  public SnotifySmtpProvider() {
    super(Provider.Type.TRANSPORT, "smtp", SnotifySmtpTransport.class.getName(),
        "Example Vendor, http://www.vendor.example", null);

    log.debug("S/Notify SMTP Transport provider instantiated.");
    // The provider is passed to the enforcer only when it reports that enforcement applies;
    // otherwise construction just logs.
    if (MailProviderEnforcer.INSTANCE.shouldEnforce()) {
      MailProviderEnforcer.INSTANCE.enforceProvider(this);
    }
  }

}
