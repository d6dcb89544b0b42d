/*
 * The example's Jira host part (stands in for Jira's own mail handling): fills the Jira stand-ins, sends a notification
 * through a jakarta.mail session as Jira does, and fetches mail by IMAP as Jira's mail handler does. The add-on's
 * processing is shown behind its integrity check (JiraMailer.getMessages, the add-on's IMAP folder), which an
 * unsigned build does not pass.
 */
package stubs.example;

import static stubs.example.Example.PASSWORD;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Message.RecipientType;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import java.util.Date;
import java.util.Properties;

import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeSignKey;
import net.brilara.cryptography.mail.encrypt.PgpMailEncryptor;
import net.brilara.cryptography.mail.encrypt.SmimeMailEncryptor;
import net.brilara.cryptography.mail.sign.PgpMailSigner;
import net.brilara.cryptography.mail.sign.SmimeMailSigner;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.cryptography.version.ProductInformation;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ASnotifyAppProperties;
import net.brilara.snotify.jira.common.JiraUser;
import net.brilara.snotify.jira.mailer.JiraMailer;
import net.brilara.snotify.jira.mailer.imap.SnotifyImapFolder;
import net.brilara.snotify.jira.mailer.util.PropertiesUtil;

import org.eclipse.angus.mail.imap.IMAPStore;

import stubs.common.StubSmtpMailServer;
import stubs.jira.JiraHost;
import stubs.jira.StubIssue;
import stubs.jira.StubProject;
import stubs.jira.StubUser;

final class JiraExample {

  static final String BASE_URL = "http://127.0.0.1:2990/jira";
  static final String JIRA = "jira@example.org";
  /** The GUI add-on's key (its atlassian-plugin.xml); links to the add-on's images use it. */
  static final String GUI_KEY = "net.brilara.snotify.snotify-jira-gui";

  private JiraExample() {
  }

  static void run() throws Exception {
    Example.title("Jira: setting up the host (stand-ins), keys and the add-on's settings");
    JiraHost.install();
    JiraHost.I18N.setBundleNames("i18n.mailer");
    JiraHost.APP_PROPERTIES.setString("jira.baseurl", BASE_URL);
    final Example.Smime jiraSmime = Example.smime(JIRA);
    final Example.Pgp jiraPgp = Example.pgp(JIRA);
    final Example.Smime alice = Example.smime("alice@example.org");
    final Example.Pgp bob = Example.pgp("bob@example.org");
    final StubUser aliceUser = JiraHost.USERS.add(new StubUser("alice", "Alice", "alice@example.org"));
    final StubUser bobUser = JiraHost.USERS.add(new StubUser("bob", "Bob", "bob@example.org"));
    JiraHost.USERS.add(new StubUser("carol", "Carol", "carol@example.org"));
    final StubProject demo = JiraHost.PROJECTS.add(new StubProject("DEMO", aliceUser));
    JiraHost.PROJECTS.addIssue(new StubIssue("DEMO-1", demo));
    final StubSmtpMailServer smtp = new StubSmtpMailServer("127.0.0.1", Example.smtpPort(), JIRA, "[JIRA]")
        .setSessionProperty("mail.smtp.class", "net.brilara.snotify.jira.mailer.smtp.SnotifySmtpTransport");
    JiraHost.MAIL.setDefaultSMTPMailServer(smtp);

    // The admin's settings: Jira's own keys (signing, decryption), signing on, protected subjects, report mails.
    final ASnotifyAppProperties app = (ASnotifyAppProperties) PropertiesUtil.getAppProps();
    Example.adminSettings(app, "jira", jiraSmime, jiraPgp);
    app.setString(EProperty.ENCRYPTION_FAILURE_BEHAVIOR, "REPORT");
    app.setString(EProperty.GUI_KEY, GUI_KEY);
    app.setBoolean(EProperty.DECORATE_RECEIVED_MAILS, true);
    app.setBoolean(EProperty.REMOVE_SIGNATURES, true);
    // The example's certificates chain to no trusted root; the admin lets the signature itself count.
    app.setBoolean(EProperty.TWEAK_SMIME_IGNORE_CERT_PATH_VALIDATION, true);

    // The users' uploads in their profiles: alice an S/MIME certificate, bob a PGP key; carol has none.
    Example.userUploads(PropertiesUtil.getUserProps(), new JiraUser(aliceUser), alice, new JiraUser(bobUser), bob);
    System.out.println("  users alice (S/MIME certificate), bob (PGP key), carol (no key); project DEMO, issue DEMO-1");
    System.out.println("  integrity check of this unsigned build: " + SecurityUtil.checkSelfIntegrity());

    Example.title("Jira outgoing: a notification through the host's jakarta.mail session");
    final Session session = smtp.getSession();
    final MimeMessage msg = new MimeMessage(session);
    msg.setFrom(JIRA);
    msg.setRecipients(RecipientType.TO, "alice@example.org, bob@example.org, carol@example.org");
    msg.setSubject("[JIRA] (DEMO-1) Login page fails");
    msg.setText("<p>Alice commented on <a href=\"" + BASE_URL + "/browse/DEMO-1\">DEMO-1</a>: the password is "
        + "reset in the admin console.</p>", "UTF-8", "html");
    msg.setSentDate(new Date());
    System.out.println("  transport for smtp: " + session.getTransport("smtp").getClass().getName());
    Transport.send(msg);
    Example.printArrived(JIRA, jiraSmime.cert(), jiraPgp.pub(), "alice@example.org", alice, "bob@example.org", bob,
        "carol@example.org", null);

    Example.title("Jira outgoing behind the check: JiraMailer.getMessages, delivered to the same server");
    Example.deliver(new JiraMailer(session, PropertiesUtil.getAppProps(), PropertiesUtil.getUserProps(),
        PropertiesUtil.getProjectProps()).getMessages(msg, msg.getAllRecipients()));
    Example.printArrived(JIRA, jiraSmime.cert(), jiraPgp.pub(), "alice@example.org", alice, "bob@example.org", bob,
        "carol@example.org", null);

    Example.title("Jira incoming: alice and bob answer signed and encrypted; Jira fetches by IMAP");
    Example.server.setUser(JIRA, "jira", "secret");
    final ProductInformation client = new ProductInformation("Example mail client", "1.0", "localhost");
    final MimeMessage fromAlice = reply("alice@example.org", "Thanks, the login works again.");
    final SmimeMailSigner smimeSigner = new SmimeMailSigner(session);
    smimeSigner.setProductInfo(client);
    smimeSigner.signMessage(fromAlice, new SmimeSignKey(alice.key(), alice.cert()));
    final SmimeMailEncryptor smimeEncryptor = new SmimeMailEncryptor(session);
    smimeEncryptor.setProductInfo(client);
    smimeEncryptor.encryptMessage(fromAlice, new SmimeEncryptionKey(jiraSmime.cert(), JIRA));
    final MimeMessage fromBob = reply("bob@example.org", "Confirmed on my side, too.");
    final PgpMailSigner pgpSigner = new PgpMailSigner(session);
    pgpSigner.setProductInfo(client);
    pgpSigner.signMessage(fromBob, new PgpSignKey(bob.secret(), PASSWORD));
    final PgpMailEncryptor pgpEncryptor = new PgpMailEncryptor(session);
    pgpEncryptor.setProductInfo(client);
    pgpEncryptor.encryptMessage(fromBob, new PgpEncryptionKey(jiraPgp.pub(), JIRA));
    try (Transport transport = Example.plainSmtp()) {
      transport.sendMessage(fromAlice, fromAlice.getAllRecipients());
      transport.sendMessage(fromBob, fromBob.getAllRecipients());
    }

    final Store store = Session.getInstance(new Properties()).getStore("imap");
    store.connect("127.0.0.1", Example.server.getImap().getPort(), "jira", "secret");
    final Folder inbox = store.getFolder("INBOX");
    System.out.println("  store for imap: " + store.getClass().getName() + ", its INBOX: " + inbox.getClass().getName());
    inbox.open(Folder.READ_ONLY);
    for (final Message m : inbox.getMessages()) {
      System.out.println("  from " + m.getFrom()[0] + ": " + Example.oneLine(m.getContentType()));
    }
    inbox.close(false);

    Example.title("Jira incoming behind the check: the add-on's IMAP folder on the same store");
    final Folder folder = new SnotifyImapFolder("INBOX", '.', (IMAPStore) store, null);
    folder.open(Folder.READ_ONLY);
    for (final Message m : folder.getMessages()) {
      System.out.println("  from " + m.getFrom()[0] + ": Subject: " + m.getSubject());
      System.out.println("    Content-Type: " + Example.oneLine(m.getContentType()));
      for (final String part : Example.text(m).split(" \\| ")) {
        // The decoration names its icons by URL; shortened here to the icon's file name.
        System.out.println("    part: " + part.replaceAll("\\s+", " ").trim().replace(BASE_URL + "/download/resources/"
            + GUI_KEY + ":snotify-resources/images/security/mail/", ""));
      }
    }
    folder.close(false);
    store.close();
  }

  private static MimeMessage reply(final String from, final String text) throws Exception {
    final MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
    msg.setFrom(from);
    msg.setRecipients(RecipientType.TO, JIRA);
    msg.setSubject("Re: [JIRA] (DEMO-1) Login page fails");
    msg.setSentDate(new Date());
    msg.setText(text, "UTF-8");
    msg.saveChanges();
    return msg;
  }
}
