/*
 * Sends outgoing mail over SMTP with SSL, but never sends the given message as is. It first passes
 * the message and its recipients to a JiraMailer, which returns message and address pairs. Each
 * pair is then delivered alone through the inherited SSL transport. Because generation finishes
 * before any delivery, a generation failure sends nothing. The dry-run flag still runs generation
 * but skips delivery.
 */
package net.brilara.snotify.jira.mailer;

import com.sun.mail.smtp.SMTPSSLTransport;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.URLName;

import net.brilara.snotify.atlassian.mailer.MessageAndAddress;
import net.brilara.snotify.jira.mailer.util.PropertiesUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Transport}ation implementation for SMTPS.
 *
 */
public class SMTPSTransport extends SMTPSSLTransport {
    
    private static final Logger log = LoggerFactory.getLogger(SMTPSTransport.class);
    
    /**
     * One JiraMailer per transport instance, used by every sendMessage call on it; the
     * synchronized override keeps two calls from using it at once.
     */
    private final JiraMailer mailer = new JiraMailer();
    
    /**
     * Constructor.
     *
     * @param session the {@link Session}
     * @param urlname the {@link URLName}
     */
    public SMTPSTransport(Session session, URLName urlname) {
        super(session, urlname);
    }
    
    @Override
    public synchronized void sendMessage(Message message, Address[] addresses) throws MessagingException {
        log.info("Using S/Notify SMTPS transport implementation to send emails.");
        log.trace("Session properties used: {}", message.getSession().getProperties());
        MessageAndAddress[] result;
        try {
            result = mailer.getMessages(message.getSession(), message, addresses);
        } catch (Exception e) {
            // Any exception from generation, runtime ones included, is wrapped, so callers only
            // ever see the MessagingException that sendMessage declares.
            throw new MessagingException("Error generating emails: " + e.getMessage(), e);
        }
        if (PropertiesUtil.getAppProps().getBoolean("net.brilara.snotify.tweak.dryRunMailer")) {
            log.info("S/Notify Mailer is in 'Dry Run'-mode. No emails will be delivered.");
        } else {
            sendEmails(result);
        }
    }

    private void sendEmails(MessageAndAddress[] emails) throws MessagingException {
        List<MessagingException> messagingExceptions = new ArrayList<>();
        for (MessageAndAddress messageAndAddress : emails) {
            // Null entries in the generated array are skipped instead of failing the whole batch.
            if (messageAndAddress != null) {
                try {
                    log.debug("Delivering email to: " + messageAndAddress.address);
                    // Each generated message gets a one-element recipient array, so one rejected
                    // address does not stop delivery to the others.
                    super.sendMessage(messageAndAddress.message, new Address[] {messageAndAddress.address});
                } catch (MessagingException e) {
                    messagingExceptions.add(e);
                }
            }
        }
        if (!messagingExceptions.isEmpty()) {
            for (MessagingException e : messagingExceptions) {
                log.error(e.getMessage(), e);
            }
            // Only the first failure becomes the cause. For example, with three pairs where the
            // second and third fail, the first is delivered, both failures are logged above, and
            // the thrown exception wraps the second's.
            MessagingException e = messagingExceptions.get(0);
            throw new MessagingException("Error sending mail: " + e.getMessage(), e);
        }
    }
    
}
