/*
 * Checks what ConfluenceMailer makes of wiki notifications: who gets encrypted and signed mail,
 * and how space settings, a whitelist group, password-reset links, a user directory and missing
 * keys change that. Each test starts from the set-up ConfluenceTestHost.reset builds, changes
 * settings through props(), then builds a mailer and runs each mail through send. Send serializes
 * and re-parses the result, so assertions see only what the wire carries. After changing a setting
 * mid-test, a test calls mailer() again before the next send.
 */
package net.brilara.snotify.confluence.mailer;

import static net.brilara.snotify.confluence.mailer.ConfluenceTestHost.ALICE;
import static net.brilara.snotify.confluence.mailer.ConfluenceTestHost.BASE_URL;
import static net.brilara.snotify.confluence.mailer.ConfluenceTestHost.BOB;
import static net.brilara.snotify.confluence.mailer.ConfluenceTestHost.CAROL;
import static net.brilara.snotify.confluence.mailer.ConfluenceTestHost.encrypted;
import static net.brilara.snotify.confluence.mailer.ConfluenceTestHost.mail;
import static net.brilara.snotify.confluence.mailer.ConfluenceTestHost.mailer;
import static net.brilara.snotify.confluence.mailer.ConfluenceTestHost.props;
import static net.brilara.snotify.confluence.mailer.ConfluenceTestHost.send;
import static net.brilara.snotify.confluence.mailer.ConfluenceTestHost.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.embedded.api.DirectoryType;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EValidationType;
import net.brilara.cryptography.mail.decrypt.PgpMailDecryptor;
import net.brilara.cryptography.mail.decrypt.SmimeMailDecryptor;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.confluence.mailer.smtp.SnotifySmtpTransport;
import net.brilara.snotify.confluence.mailer.util.PropertiesUtil;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.common.StubDirectory;
import stubs.confluence.ConfluenceHost;
import stubs.confluence.StubConfluenceUser;

/**
 * Outgoing Confluence mail through {@link ConfluenceMailer} as the SMTP transport joins it (after the
 * integrity check), on the stand-in host: alice has an S/MIME certificate, bob a PGP key, carol no key.
 */
class ConfluenceMailerTest {

    /**
     * A page link into DEV, a space with no setting of its own; the REPORT case expects this link
     * back as the page link.
     */
    private static final String PLANS = BASE_URL + "/display/DEV/Plans";
    /**
     * The "&amp;" is the HTML-escaped ampersand, because mail() puts links into the href attribute
     * as written.
     */
    private static final String RESET = BASE_URL + "/resetuserpassword.action?username=bob&amp;token="
            + "0123456789abcdef0123456789abcdef01234567";

    @BeforeEach
    void host() throws Exception {
        // Host and settings live in static state, so without this a property set by one test would
        // carry into the next.
        ConfluenceTestHost.reset();
    }

    @Test
    void smimeAndPgpRecipientsGetSignedEncryptedMailWithProtectedSubject() throws Exception {
        // The expected outer subject below keeps the "[Wiki]" prefix of the default SMTP server
        // and "(DEV)", and hides the title "Plans edited".
        props().setString(EProperty.SUBJECT_PROTECTION, "true");
        props().setString(EProperty.SUBJECT_PROTECTION_KEEP_ID, "true");
        props().setString(EProperty.TWEAK_SUBJECT_PROTECTION_METHOD, "protected-headers-v1");
        final ConfluenceMailer mailer = mailer();

        // One mailer serves both recipients: alice has only an S/MIME certificate and bob only a
        // PGP key, so each copy comes out in a different format.
        final MimeMessage toAlice = send(mailer, mail(ALICE, "Plans edited", PLANS), ALICE);
        assertTrue(SmimeMailDecryptor.isMessageEncrypted(toAlice));
        assertEquals("[Wiki] (DEV) ...", toAlice.getSubject());
        // openSmime decrypts toAlice in place, which is why the plain-text check on the next line
        // passes on the same object.
        assertTrue(ConfluenceTestHost.openSmime(toAlice, ConfluenceTestHost.alice).contains(EValidationType.SIGNATURE));
        assertTrue(text(toAlice).contains("Secret page content"));

        final MimeMessage toBob = send(mailer, mail(BOB, "Plans edited", PLANS), BOB);
        assertTrue(PgpMailDecryptor.isMessageEncrypted(toBob));
        assertTrue(ConfluenceTestHost.openPgp(toBob).contains(EValidationType.SIGNATURE));
        assertTrue(text(toBob).contains("Secret page content"));
    }

    @Test
    void spaceSettingDecidesEncryptionAndIsLookedUpAsTheRecipient() throws Exception {
        // Spaces without an own setting fall back to the default state, on here, so DEV mail is
        // encrypted while OFF and HR are switched off per space.
        props().setString(EProperty.ENABLE_PROJECT_SPECIFIC_ENCRYPTION, "true");
        props().setString(EProperty.DEFAULT_PROJECT_ENCRYPTION_STATE, "true");
        props().setString(EProperty.NO_PROJECT_ENCRYPTION_STATE, "true");
        PropertiesUtil.getSpaceProps().setBoolean(EProperty.PROJECT_ENABLE_ENCRYPTION, false, "OFF");
        PropertiesUtil.getSpaceProps().setBoolean(EProperty.PROJECT_ENABLE_ENCRYPTION, false, "HR");
        final ConfluenceMailer mailer = mailer();

        assertTrue(encrypted(send(mailer, mail(ALICE, "Plans", PLANS), ALICE)));
        assertFalse(encrypted(send(mailer, mail(ALICE, "Notes", BASE_URL + "/display/OFF/Notes"), ALICE)));
        // Page ID links: the page's space is looked up with the recipient's permissions.
        assertFalse(encrypted(send(mailer, mail(ALICE, "Notes", BASE_URL + "/pages/viewpage.action?pageId=42"), ALICE)));
        // Page 43 lies in HR, the one space created with "bob" as an extra argument: bob's lookup
        // reaches HR and its off setting, while alice's copy stays encrypted.
        final String salaries = BASE_URL + "/pages/viewpage.action?pageId=43";
        assertFalse(encrypted(send(mailer, mail(BOB, "Salaries", salaries), BOB)));
        assertTrue(encrypted(send(mailer, mail(ALICE, "Salaries", salaries), ALICE)));
        // A title found in two spaces is looked up in the space its link names.
        final String notes = BASE_URL + "/display/DEV/Notes";
        // Notes exists in OFF (42) and DEV (44); linking DEV's page keeps the mail encrypted even
        // though the second link points into the switched-off OFF space.
        assertTrue(encrypted(send(mailer, mail(ALICE, "Notes", notes, BASE_URL + "/display/OFF/Other"), ALICE)));
    }

    @Test
    void recipientWithoutKeyGetsPlainMailNoDeliveryOrReport() throws Exception {
        // Carol has no key; with no failure behaviour set, her mail goes out plain, in full and
        // without the X-Do-Not-Send marker.
        final MimeMessage allowed = send(mailer(), mail(CAROL, "Plans", PLANS), CAROL);
        assertFalse(encrypted(allowed));
        assertNull(allowed.getHeader("X-Do-Not-Send"));
        assertTrue(text(allowed).contains("Secret page content"));

        props().setString(EProperty.ENCRYPTION_FAILURE_BEHAVIOR, "BLOCK");
        // BLOCK keeps the message but marks it; the two-argument getHeader joins all values of the
        // header, or answers null if it is missing.
        assertEquals("true", send(mailer(), mail(CAROL, "Plans", PLANS), CAROL).getHeader("X-Do-Not-Send", null));

        // REPORT swaps the content for a notice: the page text is gone, carol is pointed to her
        // key settings page under the base URL, and the show-link option adds the page link.
        props().setString(EProperty.ENCRYPTION_FAILURE_BEHAVIOR, "REPORT");
        props().setString(EProperty.REPORT_MESSAGE_SHOW_LINK, "true");
        final MimeMessage report = send(mailer(), mail(CAROL, "Plans", PLANS), CAROL);
        assertNull(report.getHeader("X-Do-Not-Send"));
        final String text = text(report);
        assertFalse(text.contains("Secret page content"));
        assertTrue(text.contains("no valid key was found for you"), text);
        assertTrue(text.contains("add a PGP public key or an S/MIME certificate to your <a href=\""
                + BASE_URL + "/users/snotify/snotify-user-settings-input.action\">profile</a> or ask your Confluence"), text);
        assertTrue(text.contains("<a href=\"" + PLANS + "\">Open the page Plans</a>"), text);
    }

    @Test
    void whitelistGroupMembersGetPlainMail() throws Exception {
        props().setString(EProperty.WHITELIST_USER_GROUP, "plain-mail");
        // Alice's group membership beats her certificate, while bob, not a member, still gets
        // encrypted mail.
        ConfluenceHost.GROUPS.addMembers("plain-mail", "alice");
        final ConfluenceMailer mailer = mailer();

        assertFalse(encrypted(send(mailer, mail(ALICE, "Plans", PLANS), ALICE)));
        assertTrue(encrypted(send(mailer, mail(BOB, "Plans", PLANS), BOB)));
    }

    @Test
    void passwordResetMailIsNotEncryptedUnlessItLinksContent() throws Exception {
        final MimeMessage reset = mail(BOB, "Reset your password", RESET);
        assertTrue(encrypted(send(mailer(), reset, BOB)));

        // Reset mail is then sent plain only while it links nothing else; adding PLANS makes the
        // same mailer encrypt again.
        props().setString(EProperty.ALLOW_PASSWORD_RESET_MAIL, "true");
        final ConfluenceMailer mailer = mailer();
        assertFalse(encrypted(send(mailer, reset, BOB)));
        assertTrue(encrypted(send(mailer, mail(BOB, "Reset your password", RESET, PLANS), BOB)));
    }

    @Test
    void userDirectoryGivesTheRecipientsCertificate() throws Exception {
        // Dave's certificate is in no key store file, so an encrypted result can only come from
        // the directory lookup.
        final TestKeys.Smime dave = TestKeys.smimeCert("dave@example.org");
        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
        // A null schema turns off schema checks, so a person entry may carry userCertificate.
        config.setSchema(null);
        final InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        ldap.add(new Entry("dc=example,dc=org", new Attribute("objectClass", "domain")));
        // At run time the DN reads uid=dave\\x; the escaped backslash gives the uid value dave\x,
        // the user name added below.
        ldap.add(new Entry("uid=dave\\\\x,dc=example,dc=org", new Attribute("objectClass", "person"),
                new Attribute("mail", "dave@example.org"), new Attribute("userCertificate", dave.cert().getEncoded())));
        ldap.startListening();
        try {
            // The directory gets id 2, the same number dave's user carries below, where alice, bob
            // and carol carry 1.
            ConfluenceHost.DIRECTORIES.add(new StubDirectory(2, "ldap", DirectoryType.CONNECTOR, "ldap")
                    .setValue("ldap.url", "ldap://127.0.0.1:" + ldap.getListenPort())
                    .setValue("ldap.basedn", "dc=example,dc=org").setValue("ldap.user.username", "uid"));
            ConfluenceHost.USERS.addUser(new StubConfluenceUser("dave\\x", "DAVE", "dave@example.org", 2, null));
            props().setString(EProperty.USER_DIRECTORY_LDAP_QUERY_SMIME, "true");
            // The user name goes into the filter escaped: "(uid=dave\5cx)".
            final MimeMessage received = send(mailer(), mail("dave@example.org", "Plans", PLANS), "dave@example.org");
            assertTrue(SmimeMailDecryptor.isMessageEncrypted(received));
            assertTrue(ConfluenceTestHost.openSmime(received, dave).contains(EValidationType.SIGNATURE));
        } finally {
            // Passing true also closes open client connections, even when an assertion failed.
            ldap.shutDown(true);
        }
    }

    @Test
    void unsignedBuildSendsMailUnchangedThroughTheTransport() throws Exception {
        // The SMTP port is picked at start and read back for mail.smtp.port.
        final GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        try {
            final Properties config = new Properties();
            config.setProperty("mail.smtp.host", "127.0.0.1");
            config.setProperty("mail.smtp.port", Integer.toString(smtp.getSmtp().getPort()));
            final Transport transport = Session.getInstance(config).getTransport("smtp");
            // The session resolves "smtp" to the project's transport, so the message takes the
            // real sending path rather than a direct mailer call.
            assertTrue(transport instanceof SnotifySmtpTransport);
            final MimeMessage msg = mail(ALICE, "Plans", PLANS);
            transport.connect();
            try {
                transport.sendMessage(msg, msg.getAllRecipients());
            } finally {
                transport.close();
            }
            // The first received message arrives plain with its content, although signing is on
            // and alice has a certificate.
            final MimeMessage received = smtp.getReceivedMessages()[0];
            assertFalse(encrypted(received));
            assertTrue(text(received).contains("Secret page content"));
        } finally {
            smtp.stop();
        }
    }
}
