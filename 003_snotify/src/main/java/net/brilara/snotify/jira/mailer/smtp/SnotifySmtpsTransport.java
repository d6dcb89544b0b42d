package net.brilara.snotify.jira.mailer.smtp;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.URLName;
import jakarta.mail.internet.MimeMessage;

import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.snotify.atlassian.common.security.ClassLoaderEnforcer;
import net.brilara.snotify.atlassian.mailer.MessageAndAddress;
import net.brilara.snotify.jira.mailer.JiraMailer;
import net.brilara.snotify.jira.mailer.util.PropertiesUtil;

import org.eclipse.angus.mail.smtp.SMTPSSLTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SMTPS transport that lets the S/Notify mailer process (e.g. encrypt) each outgoing email and
 * then delivers the resulting emails one recipient at a time.
 */
public class SnotifySmtpsTransport extends SMTPSSLTransport {
  private static final Logger log = LoggerFactory.getLogger(SnotifySmtpsTransport.class);
  private final JiraMailer mailer;

  /**
   * Constructs a new instance of this transport.
   *
   * @param session the instantiating session
   * @param url the URL of this instance
   */
  public SnotifySmtpsTransport(final Session session, final URLName url) {
    super(session, url);
    log.info("Using S/Notify SMTPS transport implementation to send emails.");
    log.trace("Session properties used: {}", session.getProperties());
    // Called only for its effect before the mailer is built; the return value is unused.
    SecurityUtil.getProvider();
    mailer = new JiraMailer(session, PropertiesUtil.getAppProps(), PropertiesUtil.getUserProps(),
        PropertiesUtil.getProjectProps());
  }

  /**
   * Sends the message through the S/Notify mailer. If the integrity check of S/Notify fails, the
   * message is sent unchanged instead.
   *
   * @param message the message to send
   * @param addresses the addresses to send the email to
   * @throws MessagingException the message is not a MIME message or an error occurred sending it
   */
  @Override
  public synchronized void sendMessage(final Message message, final Address[] addresses)
      throws MessagingException {
    // On a failed check the original message goes to all addresses in one call, without S/Notify
    // processing.
    if (!SecurityUtil.checkSelfIntegrity()) {
      log.error(
          "Signature of S/Notify is not correct. To protect underlying system, S/Notify will be disabled, as it has been tampered with.");
      super.sendMessage(message, addresses);
      return;
    }

    // Non-MIME messages are rejected rather than passed through, so nothing is sent.
    if (!(message instanceof MimeMessage)) {
      log.error("Can't encrypt email, because it is not a MIME email but: "
          + message.getClass().getCanonicalName());
      throw new MessagingException("Can't send email with message number "
          + message.getMessageNumber() + ". It is not a MIME email.");
    }

    // The lambda cannot throw a checked exception, so the failure is stored in the enforcer and
    // rethrown after run returns. Only MessagingException is ever stored, which the cast relies
    // on.
    final ClassLoaderEnforcer enforcer = new ClassLoaderEnforcer(getClass().getClassLoader());
    enforcer.run((msg, recipients) -> {
      try {
        sendMessageToAddresses(msg, recipients);
      } catch (final MessagingException e1) {
        enforcer.setException(e1);
      }
    }, message, addresses);
    if (enforcer.getException() != null) {
      throw (MessagingException) enforcer.getException();
    }
  }

  /**
   * Generates the emails for the given addresses and sends them.
   *
   * @param message the message to send
   * @param addresses the addresses to send the email to
   * @throws MessagingException an error occurred sending an email
   */
  private void sendMessageToAddresses(final Message message, final Address[] addresses)
      throws MessagingException {
    MessageAndAddress[] result;
    try {
      // Any failure here, runtime ones included, becomes a MessagingException and no email is
      // sent.
      result = mailer.getMessages((MimeMessage) message, addresses);
    } catch (final Exception e) {
      log.error(e.getMessage(), e);
      throw new MessagingException("Error generating emails: " + e.getMessage(), e);
    }

    sendMessages(result);
  }

  /**
   * Sends multiple emails to the super transport class.
   *
   * @param emails the emails to be sent
   * @throws MessagingException an error occurred sending an email
   */
  private void sendMessages(final MessageAndAddress[] emails) throws MessagingException {
    // Keeps the first failure and goes on with the rest. With three emails where the second fails,
    // the first and third are delivered and the second's error is thrown.
    MessagingException e = null;
    for (final MessageAndAddress email : emails) {
      if (email == null || email.message == null || email.address == null) {
        continue;
      }
      try {
        // Only a first header value of "true", in any case, suppresses delivery. A missing header
        // parses as false.
        if (Boolean.parseBoolean(email.message.getHeader("X-Do-Not-Send", null))) {
          log.info("Not delivering email to \"{}\", as S/Notify's ignore header was set.",
              email.address);
          continue;
        }
        log.debug("Delivering email to: \"{}\"", email.address);
        // Must be super: this class's sendMessage would run the mailer again. Each email goes to
        // exactly one address.
        super.sendMessage(email.message, new Address[] {email.address});
      } catch (final MessagingException e1) {
        log.error(e1.getMessage(), e1);
        if (e == null) {
          e = e1;
        }
      }
    }
    if (e != null) {
      throw new MessagingException("Error sending mail: " + e.getMessage(), e);
    }
  }
}
