/*
 * Implements the internal-mail step of AMailerVersion for the host's SMTP mail server. It builds
 * an HTML mail whose recipient and sender are both the server's default sender address, marks it
 * with the do-not-send header and sends it. A failed send is logged instead of passed on.
 */
package net.brilara.snotify.atlassian.gui;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.SMTPMailServer;

import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves the mailer library's version with an internal mail sent through the host's default SMTP
 * server. The mailer library's transport stores its version when it is built for the mail (before its
 * integrity check), and after a passed check does not deliver a mail marked do-not-send; without the
 * library, or when the check fails, the mail reaches the sender address and its text explains what
 * to check.
 */
public class AtlassianMailerVersion extends AMailerVersion {

	private static final Logger log = LoggerFactory.getLogger(AtlassianMailerVersion.class);

	/** The header the mailer library's transports check before delivering a mail. */
	private static final String DO_NOT_SEND_HEADER = "X-Do-Not-Send";

	/**
	 * Required; its default sender address is used as both recipient and sender.
	 */
	private final SMTPMailServer server;

	/**
	 * The super constructor receives the app properties; a null server is rejected with
	 * IllegalArgumentException.
	 */
	public AtlassianMailerVersion(final SMTPMailServer server, final ISnotifyAppProperties appProps) {
		super(appProps);
		this.server = server;
		if (server == null) {
			throw new IllegalArgumentException("Mail server must not be null.");
		}
	}

	@Override
	protected void sendInternalMail() {
		final Email email = new Email(server.getDefaultFrom());
		email.setFrom(server.getDefaultFrom());
		email.setSubject("Test email of " + getProductName());
		email.setBody(createHtmlContent());
		email.setMimeType("text/html");
		// The header carries the text value true.
		email.addHeader(DO_NOT_SEND_HEADER, "true");
		try {
			server.send(email);
		} catch (final MailException e) {
			// The MailException ends here, so the caller of sendInternalMail never sees a send
			// failure.
			log.error("Could not send internal mail to check the mailer library's version. Error message: " + e.getMessage(), e);
		}
	}
}
