package net.brilara.snotify.confluence.mailer;

import com.sun.mail.smtp.SMTPSSLTransport;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.URLName;

import net.brilara.snotify.atlassian.mailer.MessageAndAddress;
import net.brilara.snotify.confluence.mailer.util.PropertiesUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link SMTPSTransport} extends the original
 * {@link com.sun.mail.smtp.SMTPSSLTransport} and passes every message through
 * the S/Notify mailer before delivering the resulting emails one recipient at
 * a time.
 * <p>
 * 
 * For a plain SMTP connection use the {@link SMTPTransport}.
 */
public class SMTPSTransport extends SMTPSSLTransport {

  private static final Logger log = LoggerFactory.getLogger(SMTPSTransport.class);

  private final ConfluenceMailer mailer = new ConfluenceMailer();

  /**
   * Default super constructor.
   *
   * @param session mail session
   * @param urlname URL name of the transport
   */
  public SMTPSTransport(Session session, URLName urlname) {
    super(session, urlname);
  }

  /**
   * Lets the S/Notify mailer create the emails for the given message and
   * addresses and delivers them, unless the dry-run mode is active.
   *
   * @param message   message to be send
   * @param addresses list of addresses to send the message to
   * @throws MessagingException if generating or sending the emails fails
   */
  @Override
  public synchronized void sendMessage(Message message, Address[] addresses) throws MessagingException {
    log.info("Using S/Notify SMTPS transport implementation to send emails.");
    log.trace("Session properties used: {}", session.getProperties());
    
    MessageAndAddress[] result;
    
    try {
      // Any exception from the mailer, checked or runtime, is wrapped in a MessagingException.
      // Callers see only the declared type, and nothing is delivered when generation fails.
      result = mailer.getMessages(session, message, addresses);
    } catch (Exception e) {
      throw new MessagingException("Error generating emails: " + e.getMessage(), e);
    }

    // Only send out emails if dry-run mode is not active.
    if (PropertiesUtil.getAppProps().getBoolean("net.brilara.snotify.tweak.dryRunMailer")) {
      log.info("S/Notify Mailer is in 'Dry Run'-mode. No emails will be delivered.");
    } else {
      // Emails are generated even in dry-run mode, so generation errors still surface when nothing
      // is sent.
      sendEmails(result);
    }
  }

  /**
   * This method will send out all emails through the SMTPS connection.
   * <p>
   * 
   * If sending an email raises errors, then their respective message will be
   * printed to our logger. In case an error occurred during the email delivery
   * then the very first occurred exception will be thrown.
   * 
   * @param emails emails to be delivered
   * @throws MessagingException the first exception thrown during sending emails
   *                            (after all emails were send)
   */
  private void sendEmails(MessageAndAddress[] emails) throws MessagingException {
    List<MessagingException> messagingExceptions = new ArrayList<MessagingException>();

    for (MessageAndAddress messageAndAddress : emails) {
      // Null entries in the mailer result are skipped without any log entry.
      if (messageAndAddress != null) {
        try {
          log.debug("Delivering email to: " + messageAndAddress.address);
          // This calls the inherited delivery directly, because this class's sendMessage would
          // pass the email through the mailer again. With one address per call, each recipient
          // gets its own delivery.
          super.sendMessage(messageAndAddress.message, new Address[] { messageAndAddress.address });
        } catch (MessagingException e) {
          // Failures are collected rather than thrown, so the remaining recipients are still
          // attempted.
          messagingExceptions.add(e);
        }
      }
    }

    // Report all errors
    if (!messagingExceptions.isEmpty()) {
      for (MessagingException e : messagingExceptions) {
        log.error(e.getMessage(), e);
      }

      // Throw first exception
      MessagingException e = messagingExceptions.get(0);
      // Only the first failure becomes the cause. Later failures appear only in the log above.
      throw new MessagingException("Error sending mail: " + e.getMessage(), e);
    }
  }
}
