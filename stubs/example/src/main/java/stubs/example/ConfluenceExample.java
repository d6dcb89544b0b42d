/*
 * The example's Confluence host part (stands in for Confluence's own mail sending): fills the Confluence stand-ins and
 * sends a notification through a jakarta.mail session as Confluence does. Confluence would have only the Confluence
 * mailer jar, so the session names its SMTP transport (both jars register one for smtp). The add-on's processing is
 * shown behind its integrity check (ConfluenceMailer.getMessages), which an unsigned build does not pass.
 */
package stubs.example;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import java.util.Date;

import net.brilara.snotify.atlassian.common.properties.ASnotifyAppProperties;
import net.brilara.snotify.confluence.common.ConfluenceUser;
import net.brilara.snotify.confluence.mailer.ConfluenceMailer;
import net.brilara.snotify.confluence.mailer.util.PropertiesUtil;

import stubs.common.StubSmtpMailServer;
import stubs.confluence.ConfluenceHost;
import stubs.confluence.StubConfluenceUser;

final class ConfluenceExample {

  static final String BASE_URL = "http://127.0.0.1:8090/confluence";
  static final String WIKI = "wiki@example.org";

  private ConfluenceExample() {
  }

  static void run() throws Exception {
    Example.title("Confluence: setting up the host (stand-ins), keys and the add-on's settings");
    ConfluenceHost.install("i18n/confluence-mailer");
    ConfluenceHost.GLOBAL_SETTINGS.getGlobalSettings().setBaseUrl(BASE_URL);
    final Example.Smime wikiSmime = Example.smime(WIKI);
    final Example.Pgp wikiPgp = Example.pgp(WIKI);
    final Example.Smime alice = Example.smime("alice@example.org");
    final Example.Pgp bob = Example.pgp("bob@example.org");
    final StubConfluenceUser aliceUser = new StubConfluenceUser("alice", "Alice", "alice@example.org", 1, null);
    final StubConfluenceUser bobUser = new StubConfluenceUser("bob", "Bob", "bob@example.org", 1, null);
    ConfluenceHost.USERS.addUser(aliceUser);
    ConfluenceHost.USERS.addUser(bobUser);
    ConfluenceHost.CONTENT.addSpace("DEV", "Development");
    final StubSmtpMailServer smtp = new StubSmtpMailServer("127.0.0.1", Example.smtpPort(), WIKI, "[Wiki]")
        .setSessionProperty("mail.smtp.class", "net.brilara.snotify.confluence.mailer.smtp.SnotifySmtpTransport");
    ConfluenceHost.MAIL_SERVERS.setDefaultSMTPMailServer(smtp);

    // The admin's settings: the wiki's own keys, signing on, protected subjects.
    final ASnotifyAppProperties app = (ASnotifyAppProperties) PropertiesUtil.getAppProps();
    Example.adminSettings(app, "wiki", wikiSmime, wikiPgp);

    // The users' uploads in their profiles: alice an S/MIME certificate, bob a PGP key.
    Example.userUploads(PropertiesUtil.getUserProps(), new ConfluenceUser(aliceUser), alice, new ConfluenceUser(bobUser), bob);
    System.out.println("  users alice (S/MIME certificate), bob (PGP key); space DEV");

    Example.title("Confluence outgoing: a notification through the host's jakarta.mail session");
    final Session session = smtp.getSession();
    final MimeMessage msg = new MimeMessage(session);
    msg.setFrom(WIKI);
    msg.setRecipients(RecipientType.TO, "alice@example.org, bob@example.org");
    msg.setSubject("Plans edited");
    msg.setText("<p>Bob edited <a href=\"" + BASE_URL + "/display/DEV/Plans\">Plans</a>: the budget for next year.</p>",
        "UTF-8", "html");
    msg.setSentDate(new Date());
    System.out.println("  transport for smtp: " + session.getTransport("smtp").getClass().getName());
    Transport.send(msg);
    Example.printArrived(WIKI, wikiSmime.cert(), wikiPgp.pub(), "alice@example.org", alice, "bob@example.org", bob);

    Example.title("Confluence outgoing behind the check: ConfluenceMailer.getMessages, delivered to the same server");
    Example.deliver(new ConfluenceMailer(session, PropertiesUtil.getAppProps(), PropertiesUtil.getUserProps(),
        PropertiesUtil.getSpaceProps()).getMessages(msg, msg.getAllRecipients()));
    Example.printArrived(WIKI, wikiSmime.cert(), wikiPgp.pub(), "alice@example.org", alice, "bob@example.org", bob);
  }
}
