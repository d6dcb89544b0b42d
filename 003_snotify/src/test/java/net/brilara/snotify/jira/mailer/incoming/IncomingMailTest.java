/*
 * Puts signed and encrypted mails into a GreenMail mailbox and reads them through the add-on's
 * IMAP and POP3 folder classes. The checks cover what the host would read: decrypted text,
 * decoration icons, removed signatures, and the sender's key stored or cached. Keys are generated
 * once into a temporary folder, and settings() resets the host and recreates the mailbox user
 * before each test. Each test builds the folder class itself on a store from connect and compares
 * it with the plain folder of the same store.
 */
package net.brilara.snotify.jira.mailer.incoming;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.mail.Flags.Flag;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Message.RecipientType;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Properties;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeySource;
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
import net.brilara.snotify.atlassian.common.security.access.smime.SmimeUserKeyLoader;
import net.brilara.snotify.jira.common.JiraConstants;
import net.brilara.snotify.jira.common.JiraUser;
import net.brilara.snotify.jira.common.SnotifyAppProperties;
import net.brilara.snotify.jira.mailer.imap.SnotifyImapFolder;
import net.brilara.snotify.jira.mailer.imap.SnotifyImapMessage;
import net.brilara.snotify.jira.mailer.imap.SnotifyImapStore;
import net.brilara.snotify.jira.mailer.imap.SnotifyImapsStore;
import net.brilara.snotify.jira.mailer.pop3.SnotifyPop3Folder;
import net.brilara.snotify.jira.mailer.pop3.SnotifyPop3Message;
import net.brilara.snotify.jira.mailer.pop3.SnotifyPop3Store;
import net.brilara.snotify.jira.mailer.pop3.SnotifyPop3sStore;
import net.brilara.snotify.jira.mailer.util.PropertiesUtil;

import org.eclipse.angus.mail.imap.IMAPStore;
import org.eclipse.angus.mail.pop3.POP3Store;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.ServerSetup;

import stubs.jira.JiraHost;
import stubs.jira.StubUser;

/**
 * Incoming mail as the Jira host fetches it from IMAP and POP3 mailboxes (GreenMail on 127.0.0.1).
 * The integrity check is false for this unsigned build, so the stores keep the stock folders; the
 * tests open the add-on's folders on the connected store, as the stores do after a passed check.
 */
class IncomingMailTest {
	private static final char[] PW = "secret".toCharArray();
	private static final ProductInformation INFO = new ProductInformation("Test", "1.0", "localhost");
	private static final Session SESSION = Session.getInstance(new Properties());
	private static final String JIRA = "jira@example.org";

	/**
	 * One GreenMail instance serves IMAP and POP3 on loopback with free ports, so both protocols
	 * see the same mailbox; tests read the ports back from it.
	 */
	@RegisterExtension
	static final GreenMailExtension GREENMAIL = new GreenMailExtension(new ServerSetup[] {
			new ServerSetup(0, "127.0.0.1", "imap").dynamicPort(), new ServerSetup(0, "127.0.0.1", "pop3").dynamicPort() });

	@TempDir
	static Path dir;
	static TestKeys.Smime jiraSmime;
	static TestKeys.Smime alice;
	static TestKeys.Smime stranger;
	static TestKeys.Pgp jiraPgp;
	static TestKeys.Pgp carol;

	private GreenMailUser mailbox;
	private StubUser aliceUser;

	/**
	 * Only jiraSmime's key goes into smime.p12, so a mail encrypted to stranger's certificate
	 * cannot be opened, though it names the same address. secring.gpg holds jira's PGP secret ring
	 * and pubring.gpg only carol's public ring.
	 */
	@BeforeAll
	static void keys() throws Exception {
		JiraHost.install();
		SecurityUtil.getProvider();
		jiraSmime = TestKeys.smimeCert(JIRA);
		alice = TestKeys.smimeCert("alice@example.org");
		stranger = TestKeys.smimeCert(JIRA); // a certificate whose private key the server lacks
		jiraPgp = TestKeys.pgpKeyRing(JIRA, PW);
		carol = TestKeys.pgpKeyRing("carol@example.org", PW);

		final KeyStore ks = KeyStore.getInstance("PKCS12", SecurityUtil.getProvider());
		ks.load(null, PW);
		ks.setKeyEntry("jira", jiraSmime.key(), PW, new Certificate[] { jiraSmime.cert() });
		try (OutputStream out = new FileOutputStream(dir.resolve("smime.p12").toFile())) {
			ks.store(out, PW);
		}
		try (OutputStream out = new FileOutputStream(dir.resolve("secring.gpg").toFile())) {
			jiraPgp.secret().encode(out);
		}
		try (OutputStream out = new FileOutputStream(dir.resolve("pubring.gpg").toFile())) {
			carol.pub().encode(out);
		}
	}

	/**
	 * No public S/MIME store is set, so alice's certificate can only come from her mail. alice is
	 * a Jira user; carol is not.
	 */
	@BeforeEach
	void settings() {
		JiraHost.reset();
		JiraHost.APP_PROPERTIES.setString("jira.baseurl", "http://127.0.0.1:2990/jira");
		final SnotifyAppProperties app = new SnotifyAppProperties(JiraHost.APP_PROPERTIES);
		app.setString(EProperty.GUI_KEY, "net.brilara.snotify.gui");
		app.setBoolean(EProperty.DECORATE_RECEIVED_MAILS, true);
		app.setBoolean(EProperty.REMOVE_SIGNATURES, true);
		app.setBoolean(EProperty.EXTRACT_CERTIFICATE_FROM_SIGNATURES, true);
		app.setBoolean(EProperty.EXTRACT_PUBLIC_KEY_FROM_SIGNATURES, true);
		// The test certificates chain to no trusted root; the signature itself is what counts.
		app.setBoolean(EProperty.TWEAK_SMIME_IGNORE_CERT_PATH_VALIDATION, true);
		app.setString(EProperty.PRIVATE_SMIME_KEYSTORE_LOCATION, dir.resolve("smime.p12").toString());
		app.setPassword(EProperty.PRIVATE_SMIME_KEY_PASSWORD, PW);
		app.setString(EProperty.PRIVATE_PGP_KEYSTORE_LOCATION, dir.resolve("secring.gpg").toString());
		app.setPassword(EProperty.PRIVATE_PGP_KEY_PASSWORD, PW);
		app.setString(EProperty.PUBLIC_KEYSTORE_PGP_LOCATION, dir.resolve("pubring.gpg").toString());
		app.setString(EProperty.PUBLIC_KEYSTORE_PGP_TYPE, "KEYRING");
		aliceUser = JiraHost.USERS.add(new StubUser("alice", "Alice", "alice@example.org"));
		// The mailbox of the JIRA address, logging in as jira with password pw, the same
		// credentials connect uses.
		mailbox = GREENMAIL.setUser(JIRA, "jira", "pw");
	}

	static MimeMessage mail(final String from, final String text) throws Exception {
		final MimeMessage msg = new MimeMessage(SESSION);
		msg.setFrom(from);
		msg.setRecipients(RecipientType.TO, JIRA);
		msg.setSubject("Issue report");
		msg.setSentDate(new Date());
		msg.setText(text, "UTF-8");
		msg.saveChanges();
		return msg;
	}

	/**
	 * alice signs before the encryption, so the signature lies inside it. The to argument decides
	 * whether the server can decrypt: it can with jiraSmime, not with stranger.
	 */
	static MimeMessage smime(final TestKeys.Smime to) throws Exception {
		final MimeMessage msg = mail("alice@example.org", "Hello Jira");
		final SmimeMailSigner signer = new SmimeMailSigner(SESSION);
		signer.setProductInfo(INFO);
		signer.signMessage(msg, new SmimeSignKey(alice.key(), alice.cert()));
		final SmimeMailEncryptor encryptor = new SmimeMailEncryptor(SESSION);
		encryptor.setProductInfo(INFO);
		encryptor.encryptMessage(msg, new SmimeEncryptionKey(to.cert(), JIRA));
		return msg;
	}

	/**
	 * carol's public key is included in the signature, which gives the add-on a key to extract and
	 * cache. With encrypt false the text stays readable on the wire, which tamper relies on.
	 */
	static MimeMessage pgp(final String text, final boolean encrypt) throws Exception {
		final MimeMessage msg = mail("carol@example.org", text);
		final PgpMailSigner signer = new PgpMailSigner(SESSION);
		signer.setProductInfo(INFO);
		signer.setIncludePublicKey(true);
		signer.signMessage(msg, new PgpSignKey(carol.secret(), PW));
		if (encrypt) {
			final PgpMailEncryptor encryptor = new PgpMailEncryptor(SESSION);
			encryptor.setProductInfo(INFO);
			encryptor.encryptMessage(msg, new PgpEncryptionKey(jiraPgp.pub(), JIRA));
		}
		return msg;
	}

	/** The message in its wire form with a text replaced. */
	static MimeMessage tamper(final MimeMessage msg, final String from, final String to) throws Exception {
		// ISO-8859-1 maps every byte to one char and back unchanged, so only the replaced text
		// differs from the original bytes. A signed mail altered this way keeps a signature that
		// no longer matches.
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		final String wire = out.toString(StandardCharsets.ISO_8859_1).replace(from, to);
		return new MimeMessage(SESSION, new ByteArrayInputStream(wire.getBytes(StandardCharsets.ISO_8859_1)));
	}

	/** The texts of all text parts; other parts by their content type. */
	static String text(final Part part) throws Exception {
		// Walks multiparts depth first, ending each part with a newline. A part whose content is
		// no String shows up by its content type, so a part that stayed encrypted reads as
		// application/pkcs7-mime.
		final Object content = part.getContent();
		if (content instanceof Multipart multi) {
			final StringBuilder all = new StringBuilder();
			for (int i = 0; i < multi.getCount(); i++) {
				all.append(text(multi.getBodyPart(i))).append('\n');
			}
			return all.toString();
		}
		return content instanceof String s ? s : part.getContentType();
	}

	/**
	 * A fresh session with empty properties, so the protocol name is resolved by provider lookup
	 * alone.
	 */
	Store connect(final String protocol, final int port) throws Exception {
		final Store store = Session.getInstance(new Properties()).getStore(protocol);
		store.connect("127.0.0.1", port, "jira", "pw");
		return store;
	}

	/**
	 * The add-on's folder is built on the connected store. The text must contain no pkcs7 part,
	 * which shows both decryption and signature removal, and must carry both icons. alice's
	 * certificate ends up as her user key with source EMAIL and in the incoming S/MIME cache under
	 * her address.
	 */
	@Test
	void smimeMailOverImapIsDecryptedDecoratedAndTheSendersCertificateKept() throws Exception {
		mailbox.deliver(smime(jiraSmime));
		final Store store = connect("imap", GREENMAIL.getImap().getPort());
		// The services file selects the add-on's store; the failed integrity check keeps the stock folder.
		assertInstanceOf(SnotifyImapStore.class, store);
		assertInstanceOf(SnotifyImapsStore.class, SESSION.getStore("imaps"));
		assertFalse(store.getFolder("INBOX") instanceof SnotifyImapFolder);

		final Folder folder = new SnotifyImapFolder("INBOX", '.', (IMAPStore) store, null);
		folder.open(Folder.READ_WRITE);
		final Message msg = folder.getMessage(1);
		assertInstanceOf(SnotifyImapMessage.class, msg);
		final String text = text(msg);
		assertTrue(text.contains("Hello Jira"), text);
		assertFalse(text.contains("pkcs7"), text);
		assertTrue(text.contains("message-encrypted.svg") && text.contains("message-signed.svg"), text);

		final JiraUser user = new JiraUser(aliceUser);
		final SmimeEncryptionKey stored = new SmimeUserKeyLoader(PropertiesUtil.getUserProps()).loadKey(user);
		assertEquals(alice.cert(), stored.getKey());
		assertEquals(EKeySource.EMAIL, stored.getKeySource());
		assertEquals(alice.cert(), JiraHost.CACHES.getCache(JiraConstants.CACHE_INCOMING_MAIL_SMIME).get("alice@example.org"));

		// Reading peeks; a flag set on the processed mail reaches the server.
		final Folder plain = store.getFolder("INBOX");
		plain.open(Folder.READ_ONLY);
		assertFalse(plain.getMessage(1).isSet(Flag.SEEN));
		msg.setFlag(Flag.SEEN, true);
		// Closing and reopening lets the plain folder read the flag state from the server again.
		plain.close(false);
		plain.open(Folder.READ_ONLY);
		assertTrue(plain.getMessage(1).isSet(Flag.SEEN));
		folder.close(false);
		store.close();
	}

	/**
	 * The PGP mail is delivered first and the marked internal mail second. carol has no Jira user,
	 * and her key is expected in the incoming PGP cache as the encoded PgpEncryptionKey for her
	 * address. Once the PGP mail is flagged DELETED and the folder is closed with expunge, the
	 * server must hold no message at all.
	 */
	@Test
	void pgpMailOverPop3IsDecryptedItsKeyCachedForTheUnknownSenderAndDeletedMailsGoOnClose() throws Exception {
		mailbox.deliver(pgp("Hello Jira", true));
		// A mail the add-on marked as not to be sent is deleted when fetched.
		final MimeMessage internal = mail(JIRA, "internal");
		internal.setHeader("X-Do-Not-Send", "true");
		mailbox.deliver(internal);
		final Store store = connect("pop3", GREENMAIL.getPop3().getPort());
		assertInstanceOf(SnotifyPop3Store.class, store);
		assertInstanceOf(SnotifyPop3sStore.class, SESSION.getStore("pop3s"));
		assertFalse(store.getFolder("INBOX") instanceof SnotifyPop3Folder);

		final Folder folder = new SnotifyPop3Folder((POP3Store) store, "INBOX");
		folder.open(Folder.READ_WRITE);
		final Message msg = folder.getMessages()[0];
		assertInstanceOf(SnotifyPop3Message.class, msg);
		final String text = text(msg);
		assertTrue(text.contains("Hello Jira"), text);
		assertFalse(text.contains("pgp-encrypted"), text);
		assertTrue(text.contains("message-encrypted.svg") && text.contains("message-signed.svg"), text);
		assertArrayEquals(new PgpEncryptionKey(carol.pub(), "carol@example.org").getEncoded(),
				(byte[]) JiraHost.CACHES.getCache(JiraConstants.CACHE_INCOMING_MAIL_PGP).get("carol@example.org"));

		msg.setFlag(Flag.DELETED, true);
		folder.close(true);
		store.close();
		assertEquals(0, GREENMAIL.getReceivedMessages().length);
	}

	/**
	 * Both mails are read READ_ONLY in delivery order. The one encrypted to stranger stays an
	 * application/pkcs7-mime part with the unknown icon. The one altered after signing shows its
	 * altered text with the mismatch icon.
	 */
	@Test
	void mailWithoutPrivateKeyStaysEncryptedAndTamperedSignatureIsReported() throws Exception {
		mailbox.deliver(smime(stranger));
		mailbox.deliver(tamper(pgp("Hello Jira", false), "Hello Jira", "Hello Mallory"));
		final Store store = connect("imap", GREENMAIL.getImap().getPort());
		final Folder folder = new SnotifyImapFolder("INBOX", '.', (IMAPStore) store, null);
		folder.open(Folder.READ_ONLY);
		final Message[] msgs = folder.getMessages();

		final String locked = text(msgs[0]);
		assertTrue(locked.contains("application/pkcs7-mime") && locked.contains("message-encrypted-unknown.svg"), locked);
		final String tampered = text(msgs[1]);
		assertTrue(tampered.contains("Hello Mallory") && tampered.contains("message-signed-mismatch.svg"), tampered);
		// No key is taken from a mail whose signature failed.
		assertNull(JiraHost.CACHES.getCache(JiraConstants.CACHE_INCOMING_MAIL_PGP).get("carol@example.org"));
		folder.close(false);
		store.close();
	}
}
