package net.brilara.snotify.confluence.mailer;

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
 * This transport implementation injects S/Notify into the mail delivery. Each
 * message is passed through the S/Notify mailer, and the resulting emails are
 * delivered one recipient at a time.
 * <p>
 * 
 * Internally, the emails are sent with the super implementation, so every
 * recipient gets a separate delivery on the SMTP channel.
 *
 * @see SMTPSTransport
 */
public class SMTPTransport extends com.sun.mail.smtp.SMTPTransport {

  private static final Logger log = LoggerFactory.getLogger(SMTPTransport.class);
  
  private final ConfluenceMailer mailer = new ConfluenceMailer();

  /**
   * Default super constructor.
   *
   * @param session mail session
   * @param urlname URL name of the transport
   */
  public SMTPTransport(Session session, URLName urlname) {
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
    log.info("Using S/Notify SMTP transport implementation to send emails.");
    log.trace("Session properties used: {}", session.getProperties());
    
    MessageAndAddress[] result;
    
    try {
      // Every exception from the mailer, including runtime ones, becomes a MessagingException. If
      // generation fails, no email is sent at all.
      result = mailer.getMessages(session, message, addresses);
    } catch (Exception e) {
      throw new MessagingException("Error generating emails: " + e.getMessage(), e);
    }

    // Only send out emails if dry-run mode is not active.
    if (PropertiesUtil.getAppProps().getBoolean("net.brilara.snotify.tweak.dryRunMailer")) {
      log.info("S/Notify Mailer is in 'Dry Run'-mode. No emails will be delivered.");
    } else {
      // The mailer has already run at this point, so dry-run mode still reports errors from
      // generating the emails.
      sendEmails(result);
    }
  }

  /**
   * This method will send out all emails through the SMTP connection.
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
      // Null entries returned by the mailer are ignored silently.
      if (messageAndAddress != null) {
        try {
          log.debug("Delivering email to: " + messageAndAddress.address);
          // This uses the superclass delivery so the email is not sent back through this override
          // and the mailer. The single-element array gives every address a separate delivery.
          super.sendMessage(messageAndAddress.message, new Address[] { messageAndAddress.address });
        } catch (MessagingException e) {
          // Errors are gathered so that one failing recipient does not stop delivery to the
          // others.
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
      // The first failure is the only one kept as the cause. Any others can be seen only in the
      // log.
      throw new MessagingException("Error sending mail: " + e.getMessage(), e);
    }
  }
}
