/*
 * Stands in for the plain SMTP transport. Each message given to sendMessage goes to
 * ConfluenceMailer, which returns message/address pairs, and each pair is then sent to its single
 * recipient through the inherited SMTP send. The mailer is built once per transport from the
 * session and the app, user and space properties. The work runs inside a ClassLoaderEnforcer built
 * from this class's loader.
 */
package net.brilara.snotify.confluence.mailer.smtp;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.URLName;
import jakarta.mail.internet.MimeMessage;

import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.snotify.atlassian.common.security.ClassLoaderEnforcer;
import net.brilara.snotify.atlassian.mailer.MessageAndAddress;
import net.brilara.snotify.confluence.mailer.ConfluenceMailer;
import net.brilara.snotify.confluence.mailer.util.PropertiesUtil;

import org.eclipse.angus.mail.smtp.SMTPTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnotifySmtpTransport extends SMTPTransport {

  private static final Logger log = LoggerFactory.getLogger(SnotifySmtpTransport.class);

  private final ConfluenceMailer mailer;

  public SnotifySmtpTransport(Session session, URLName urlName) {
    super(session, urlName);

    log.info("Using S/Notify SMTP transport implementation to send emails.");
    log.trace("Session properties used: {}", session.getProperties());

    SecurityUtil.getProvider();

    this.mailer = new ConfluenceMailer(session, PropertiesUtil.getAppProps(), PropertiesUtil.getUserProps(),
        PropertiesUtil.getSpaceProps());
  }

  @Override
  public synchronized void sendMessage(Message msg, Address[] addresses) throws MessagingException {
    // A failed integrity check does not stop mail: the original message goes to its original
    // recipients unchanged.
    if (!SecurityUtil.checkSelfIntegrity()) {
      log.error(
          "Signature of S/Notify is not correct. To protect underlying system, S/Notify will be disabled, as it has been tampered with.");
      super.sendMessage(msg, addresses);
      return;
    } else if (!(msg instanceof MimeMessage)) {
      log.error("Can't encrypt email, because it is not a MIME email but: " + msg.getClass().getCanonicalName());
      throw new MessagingException("Can't send email with message number " + msg.getMessageNumber()
          + ". It is not a MIME email.");
    }

    ClassLoaderEnforcer enforcer = new ClassLoaderEnforcer(this.getClass().getClassLoader());
    // The lambda cannot throw the checked MessagingException, so the exception is stored on the
    // enforcer and rethrown after run returns.
    enforcer.run((m, a) -> {
      try {
        sendMessageToAddresses(m, a);
      } catch (MessagingException e) {
        enforcer.setException(e);
      }
    } , msg, addresses);

    if (enforcer.getException() != null) throw (MessagingException) enforcer.getException();
  }

  private void sendMessageToAddresses(Message msg, Address[] addresses) throws MessagingException {
    MessageAndAddress[] result;
    try {
      result = this.mailer.getMessages((MimeMessage) msg, addresses);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new MessagingException("Error generating emails: " + e.getMessage(), e);
    }

    sendMessages(result);
  }

  private void sendMessages(MessageAndAddress[] emails) throws MessagingException {
    // We try to send as many e-mails as possible. If one of them fails, an
    // exception is thrown, but we try to deliver as many e-mails as possible first.
    MessagingException e = null;
    // Entries with a null pair, message or address are skipped silently. With three emails where
    // the second fails, the third is still sent, and then one exception wrapping the second's
    // error is thrown.
    for (MessageAndAddress email : emails) {
      if (email != null && email.message != null && email.address != null) {
        try {
          // With a null delimiter getHeader returns only the first value. parseBoolean reads a
          // missing header as false, so delivery is skipped only when the value is "true", in any
          // letter case.
          if (Boolean.parseBoolean(email.message.getHeader("X-Do-Not-Send", null))) {
            log.info("Not delivering email to \"{}\", as S/Notify's ignore header was set.", email.address);
          } else {
            log.debug("Delivering email to: \"{}\"", email.address);
            super.sendMessage(email.message, new Address[] { email.address });
          }
        } catch (MessagingException e1) {
          log.error(e1.getMessage(), e1);
          if (e == null) {
            e = e1;
          }
        }
      }
    }

    if (e != null) throw new MessagingException("Error sending mail: " + e.getMessage(), e);
  }

}
