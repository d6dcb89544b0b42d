/*
 * Checks that a plain jakarta.mail session hands out the add-on's SMTP transport for smtp and that
 * a message sent through it reaches a GreenMail server. Building that transport also rewrites the
 * mailer version setting.
 */
package net.brilara.snotify.jira.mailer.smtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.jira.common.JiraConstants;
import net.brilara.snotify.jira.mailer.util.PropertiesUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import stubs.jira.JiraHost;

/**
 * jakarta.mail finds the add-on's SMTP provider through the services file and sends through its
 * transport.
 */
class SnotifySmtpTransportTest {
	/**
	 * 3025 is only a starting value: dynamicPort picks a free port, which the test reads back.
	 */
	@RegisterExtension
	static final GreenMailExtension SERVER = new GreenMailExtension(
			new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());

	@BeforeAll
	static void host() {
		JiraHost.install();
		JiraHost.reset();
	}

	@Test
	void smtpMailGoesThroughTheAddOnTransport() throws Exception {
		// A value that no product version matches, so the assertion below passes only if building
		// the transport wrote the version.
		PropertiesUtil.getAppProps().setString(EProperty.MAILER_VERSION, "stale");
		final Properties props = new Properties();
		props.setProperty("mail.smtp.host", "127.0.0.1");
		props.setProperty("mail.smtp.port", Integer.toString(SERVER.getSmtp().getPort()));
		final Session session = Session.getInstance(props);
		final MimeMessage msg = new MimeMessage(session);
		msg.setFrom("jira@example.org");
		msg.setRecipients(MimeMessage.RecipientType.TO, "alice@example.org");
		msg.setSubject("Login fails");
		msg.setText("Hello");

		// props set no mail.smtp.class, so the add-on's class comes from provider lookup alone.
		final Transport transport = session.getTransport("smtp");
		assertInstanceOf(SnotifySmtpTransport.class, transport);
		// Building the transport builds the mailer, which records its version.
		assertEquals(JiraConstants.PRODUCT_INFORMATION.getVersion(),
				PropertiesUtil.getAppProps().getString(EProperty.MAILER_VERSION));
		transport.connect();
		transport.sendMessage(msg, msg.getAllRecipients());
		transport.close();

		// An unsigned build fails the integrity check, so the mail leaves unchanged.
		assertEquals("Login fails", SERVER.getReceivedMessages()[0].getSubject());
	}
}
