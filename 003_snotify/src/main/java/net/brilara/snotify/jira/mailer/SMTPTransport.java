/*
 * Plain SMTP counterpart of the SSL transport. It hands each outgoing message and its recipients
 * to a JiraMailer, which produces per-recipient message and address pairs. It then delivers every
 * pair on its own through the inherited SMTP sendMessage. Generation always completes before any
 * delivery starts. The dry-run property still generates but suppresses delivery.
 */
package net.brilara.snotify.jira.mailer;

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
 * {@link Transport}ation implementation for SMTP.
 *
 */
public class SMTPTransport extends com.sun.mail.smtp.SMTPTransport {
    
    private static final Logger log = LoggerFactory.getLogger(SMTPTransport.class);
    
    /**
     * A single mailer is held per transport and reached only inside the synchronized sendMessage,
     * so concurrent sends on one instance take turns.
     */
    private final JiraMailer mailer = new JiraMailer();
    
    /**
     * Constructor.
     *
     * @param session the {@link Session}
     * @param urlname the {@link URLName}
     */
    public SMTPTransport(Session session, URLName urlname) {
        super(session, urlname);
    }
    
    @Override
    public synchronized void sendMessage(Message message, Address[] addresses) throws MessagingException {
        log.info("Using S/Notify SMTP transport implementation to send emails.");
        log.trace("Session properties used: {}", message.getSession().getProperties());
        MessageAndAddress[] result;
        try {
            result = mailer.getMessages(message.getSession(), message, addresses);
        } catch (Exception e) {
            // Failures in generation, checked or not, are rewrapped so the transport's callers
            // handle a single MessagingException type, and nothing has been sent yet.
            throw new MessagingException("Error generating emails: " + e.getMessage(), e);
        }
        // With dry run on, generation still runs, so its errors still surface, but no pair is
        // handed to the server.
        if (PropertiesUtil.getAppProps().getBoolean("net.brilara.snotify.tweak.dryRunMailer")) {
            log.info("S/Notify Mailer is in 'Dry Run'-mode. No emails will be delivered.");
        } else {
            sendEmails(result);
        }
    }

    private void sendEmails(MessageAndAddress[] emails) throws MessagingException {
        List<MessagingException> messagingExceptions = new ArrayList<>();
        for (MessageAndAddress messageAndAddress : emails) {
            if (messageAndAddress != null) {
                try {
                    log.debug("Delivering email to: " + messageAndAddress.address);
                    // Every pair is sent alone to its one address; a failure is recorded and the
                    // loop goes on with the next pair.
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
            // After every pair has been tried and all errors logged, the first collected failure
            // is wrapped and thrown; later failures appear only in the log.
            MessagingException e = messagingExceptions.get(0);
            throw new MessagingException("Error sending mail: " + e.getMessage(), e);
        }
    }
    
}
