/*
 * Stand-in support (no host type): an SMTP mail server setting of the stand-in host; sends through jakarta.mail.
 */
package stubs.common;

import java.util.Date;
import java.util.Map;
import java.util.Properties;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.SMTPMailServer;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Host, port, default sender and subject prefix. {@link #send(Email)} builds a message in a session for
 * host and port and hands it to {@link Transport#send(Message)} over protocol {@code smtp}, so
 * whichever {@code smtp} provider the class path registers first carries it.
 */
public class StubSmtpMailServer implements SMTPMailServer {

    private final String host;
    private final int port;
    private final String defaultFrom;
    private final String prefix;
    private final Properties extraProperties = new Properties();

    public StubSmtpMailServer(String host, int port, String defaultFrom, String prefix) {
        this.host = host;
        this.port = port;
        this.defaultFrom = defaultFrom;
        this.prefix = prefix;
    }

    /** Set-up: a further session property (e.g. {@code mail.smtp.class}) for {@link #send(Email)}. */
    public StubSmtpMailServer setSessionProperty(String name, String value) {
        extraProperties.setProperty(name, value);
        return this;
    }

    @Override
    public String getDefaultFrom() {
        return defaultFrom;
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    /** A session for this server's host and port (also what {@link #send(Email)} uses). */
    public Session getSession() {
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.smtp.host", host);
        props.setProperty("mail.smtp.port", Integer.toString(port));
        props.putAll(extraProperties);
        return Session.getInstance(props);
    }

    @Override
    public void send(Email email) throws MailException {
        try {
            MimeMessage message = new MimeMessage(getSession());
            message.setFrom(new InternetAddress(email.getFrom() == null ? defaultFrom : email.getFrom()));
            // Only the To addresses reach the message; Cc, Bcc and Reply-To of the Email are
            // ignored here, while the atlassian-mail SMTP server sends them as well.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email.getTo()));
            message.setSubject(email.getSubject(), "UTF-8");
            message.setSentDate(new Date());
            String mimeType = email.getMimeType() == null ? "text/plain" : email.getMimeType();
            message.setContent(email.getBody() == null ? "" : email.getBody(), mimeType + "; charset=UTF-8");
            for (Map.Entry<String, String> header : email.getHeaders().entrySet()) {
                message.addHeader(header.getKey(), header.getValue());
            }
            message.saveChanges();
            Transport.send(message);
        } catch (MessagingException e) {
            throw new MailException("Could not send mail to " + email.getTo() + ": " + e.getMessage(), e);
        }
    }
}
