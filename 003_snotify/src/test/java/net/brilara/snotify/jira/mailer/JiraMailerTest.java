/*
 * Builds JiraMailer as the transport does, feeds it a hand-made HTML mail and some addresses, and
 * checks the MessageAndAddress array that getMessages returns, one entry per address in the order
 * given. Keys are generated once in keys() and written to a shared temporary folder. host() resets
 * the Jira host before every test and points the add-on's settings at those files, so each test
 * changes only the settings it is about. Encrypted copies are checked by serialising them, parsing
 * them back and decrypting them with the recipient's own key. Blocked copies are recognised by
 * their X-Do-Not-Send header.
 */
package net.brilara.snotify.jira.mailer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.embedded.api.DirectoryType;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import jakarta.mail.Address;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.enums.EValidationType;
import net.brilara.cryptography.key.pgp.PgpDecryptionKey;
import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.mail.decrypt.PgpMailDecryptor;
import net.brilara.cryptography.mail.decrypt.SmimeMailDecryptor;
import net.brilara.cryptography.mail.validate.PgpMailValidator;
import net.brilara.cryptography.mail.validate.SmimeMailValidator;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.mailer.MessageAndAddress;
import net.brilara.snotify.jira.common.SnotifyAppProperties;
import net.brilara.snotify.jira.mailer.util.PropertiesUtil;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.common.StubDirectory;
import stubs.common.StubSmtpMailServer;
import stubs.jira.JiraHost;
import stubs.jira.StubIssue;
import stubs.jira.StubProject;
import stubs.jira.StubUser;

/**
 * Outgoing Jira mail through JiraMailer.getMessages (the transports call it behind the integrity
 * check): encryption per recipient, the failure behaviours and the rules that decide on encryption.
 */
class JiraMailerTest {
	static final String BASE = "http://127.0.0.1:8080/jira";
	static final String SENDER = "jira-mailer@example.org";
	/**
	 * One password for every key store, key entry and PGP secret ring, used both when keys()
	 * writes them and when host() fills in the add-on's settings.
	 */
	static final char[] PW = "secret".toCharArray();
	static final Session SESSION = Session.getInstance(new Properties());

	/**
	 * Generated once per class: sender and senderPgp are the add-on's own identities, alice has
	 * only a certificate and bob only a PGP key ring.
	 */
	static TestKeys.Smime sender;
	static TestKeys.Pgp senderPgp;
	static TestKeys.Smime alice;
	static TestKeys.Pgp bob;
	@TempDir
	static Path dir;

	final SnotifyAppProperties app = new SnotifyAppProperties(JiraHost.APP_PROPERTIES);
	/**
	 * Added again in every host() call with a German locale. She has no key in either public
	 * store, so the failure-behaviour tests send to her, and she owns ABC in the project tests.
	 */
	StubUser carol;

	/**
	 * The host is installed before any key exists. The private PKCS12 store holds only the
	 * sender's key with a one-certificate chain, and the public BKS store holds only alice's
	 * certificate. private.pgp is the sender's secret ring and public.pgp is only bob's public
	 * ring, so bob is reachable only by PGP and carol by neither.
	 */
	@BeforeAll
	static void keys() throws Exception {
		JiraHost.install();
		JiraHost.I18N.setBundleNames("i18n.mailer");
		SecurityUtil.getProvider();
		sender = TestKeys.smimeCert(SENDER);
		senderPgp = TestKeys.pgpKeyRing(SENDER, PW);
		alice = TestKeys.smimeCert("alice@example.org");
		bob = TestKeys.pgpKeyRing("bob@example.org", PW);

		final KeyStore priv = KeyStore.getInstance("PKCS12", SecurityUtil.getProvider());
		priv.load(null, null);
		priv.setKeyEntry("sender", sender.key(), PW, new Certificate[] { sender.cert() });
		store(priv, "private.p12");
		final KeyStore pub = KeyStore.getInstance("BKS", SecurityUtil.getProvider());
		pub.load(null, null);
		pub.setCertificateEntry("alice", alice.cert());
		store(pub, "public.bks");
		Files.write(dir.resolve("private.pgp"), senderPgp.secret().getEncoded());
		Files.write(dir.resolve("public.pgp"), bob.pub().getEncoded());
	}

	static void store(final KeyStore ks, final String name) throws Exception {
		try (OutputStream out = new FileOutputStream(dir.resolve(name).toFile())) {
			ks.store(out, PW);
		}
	}

	@BeforeEach
	void host() {
		JiraHost.reset();
		JiraHost.APP_PROPERTIES.setString("jira.baseurl", BASE);
		app.setString(EProperty.PRIVATE_SMIME_KEYSTORE_LOCATION, dir.resolve("private.p12").toString());
		app.setPassword(EProperty.PRIVATE_SMIME_KEY_PASSWORD, PW);
		app.setString(EProperty.PRIVATE_PGP_KEYSTORE_LOCATION, dir.resolve("private.pgp").toString());
		app.setPassword(EProperty.PRIVATE_PGP_KEY_PASSWORD, PW);
		app.setString(EProperty.PUBLIC_KEYSTORE_SMIME_LOCATION, dir.resolve("public.bks").toString());
		app.setString(EProperty.PUBLIC_KEYSTORE_SMIME_TYPE, "BKS");
		app.setString(EProperty.PUBLIC_KEYSTORE_PGP_LOCATION, dir.resolve("public.pgp").toString());
		app.setString(EProperty.PUBLIC_KEYSTORE_PGP_TYPE, "KEYRING");
		JiraHost.USERS.add(new StubUser("alice", "Alice", "alice@example.org"));
		JiraHost.USERS.add(new StubUser("bob", "Bob", "bob@example.org"));
		carol = JiraHost.USERS.add(new StubUser("carol", "Carol", "carol@example.org").setLocale(Locale.GERMAN));
	}

	/** A mailer as the transport builds it; it reads its settings once. */
	static MessageAndAddress[] send(final MimeMessage msg, final String... to) throws Exception {
		// Each string is parsed into an InternetAddress, so a malformed address fails here. A new
		// JiraMailer is built on every call, and because it reads its settings once, this lets a
		// test change a setting between two sends with the same input.
		final Address[] addresses = new Address[to.length];
		for (int i = 0; i < to.length; i++) {
			addresses[i] = new InternetAddress(to[i]);
		}
		return new JiraMailer(SESSION, PropertiesUtil.getAppProps(), PropertiesUtil.getUserProps(),
				PropertiesUtil.getProjectProps()).getMessages(msg, addresses);
	}

	/**
	 * Every body starts with "<p>Hello</p>", so any decrypted copy can be checked for that word;
	 * html adds links after it. saveChanges fixes the headers before the mailer reads the message.
	 */
	static MimeMessage mail(final String subject, final String html) throws Exception {
		final MimeMessage msg = new MimeMessage(SESSION);
		msg.setFrom(SENDER);
		msg.setSubject(subject);
		msg.setText("<p>Hello</p>" + html, "UTF-8", "html");
		msg.saveChanges();
		return msg;
	}

	/**
	 * getHeader with a null delimiter gives the first value, or null when the header is missing.
	 * Comparing from the literal makes a missing header count as not withheld.
	 */
	static boolean withheld(final MessageAndAddress entry) throws Exception {
		return "true".equals(entry.message.getHeader("X-Do-Not-Send", null));
	}

	static String wire(final MimeMessage msg) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Parses the wire text into a new message, so decryption sees what a receiver would get. The
	 * mailer's own copy stays untouched, which allows a second decryption of it.
	 */
	static MimeMessage received(final MimeMessage msg) throws Exception {
		return new MimeMessage(SESSION, new ByteArrayInputStream(wire(msg).getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Each secret key of the ring, master and subkeys, is unlocked with PW and stored by key ID.
	 * The decryptor asks by ID and gets a NOT_FOUND key for any ID the ring lacks. The parsed copy
	 * is decrypted in place and returned.
	 */
	static MimeMessage decryptPgp(final MimeMessage msg, final TestKeys.Pgp owner) throws Exception {
		final MimeMessage received = received(msg);
		assertTrue(PgpMailDecryptor.isMessageEncrypted(received));
		final Map<Long, PgpDecryptionKey> keys = new HashMap<>();
		for (final PGPSecretKey key : owner.secret()) {
			keys.put(key.getKeyID(), new PgpDecryptionKey(key.extractPrivateKey(
					new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(PW)), owner.secret()));
		}
		new PgpMailDecryptor(SESSION).decryptMessage(received,
				id -> keys.getOrDefault(id, new PgpDecryptionKey(EKeyValidity.NOT_FOUND, EKeySource.KEYSTORE)));
		return received;
	}

	static MimeMessage decryptSmime(final MimeMessage msg, final TestKeys.Smime owner) throws Exception {
		final MimeMessage received = received(msg);
		assertTrue(SmimeMailDecryptor.isMessageEncrypted(received));
		final JcaX509CertificateHolder holder = new JcaX509CertificateHolder(owner.cert());
		new SmimeMailDecryptor(SESSION).decryptMessage(received, id -> id.match(holder)
				? new SmimeDecryptionKey(owner.key(), owner.cert())
				: new SmimeDecryptionKey(EKeyValidity.NOT_FOUND, EKeySource.KEYSTORE));
		return received;
	}

	/**
	 * With signing on, alice's S/MIME copy is validated with the sender's certificate as the only
	 * trust anchor and revocation checks off, and it must pass every validation type. Bob's PGP
	 * copy is validated with keys looked up by ID in the sender's public ring and must report just
	 * CAN_VALIDATE and SIGNATURE.
	 */
	@Test
	void certificateAndPgpRecipientsGetSignedEncryptedMail() throws Exception {
		app.setBoolean(EProperty.SIGNING_ENABLED, true);
		final MessageAndAddress[] out = send(mail("Login fails", ""), "alice@example.org", "bob@example.org");

		// S/MIME first (the default priority); Bob has only a PGP key and gets the fallback.
		final MimeMessage toAlice = decryptSmime(out[0].message, alice);
		final PKIXParameters params = new PKIXParameters(Set.of(new TrustAnchor(sender.cert(), null)));
		params.setRevocationEnabled(false);
		assertEquals(EnumSet.allOf(EValidationType.class), new SmimeMailValidator(SESSION, params).validate(toAlice));
		assertTrue(wire(toAlice).contains("Hello"));

		final MimeMessage toBob = decryptPgp(out[1].message, bob);
		// The sender's own encryption key, read from the add-on's secret key store, is a recipient too.
		assertTrue(wire(decryptPgp(out[1].message, senderPgp)).contains("Hello"));
		final PgpMailValidator validator = new PgpMailValidator(SESSION);
		validator.setValidationKeyRetriever(id -> new PgpValidationKey(senderPgp.pub().getPublicKey(id)));
		assertEquals(EnumSet.of(EValidationType.CAN_VALIDATE, EValidationType.SIGNATURE), validator.validate(toBob));
		assertTrue(wire(toBob).contains("Hello"));
	}

	/**
	 * erin has no entry in public.bks, so her certificate can only come from the LDAP query
	 * switched on below, against an in-memory server started for this test.
	 */
	@Test
	void directoryUserGetsTheCertificateFromTheUserDirectory() throws Exception {
		final TestKeys.Smime erin = TestKeys.smimeCert("erin@example.org");
		final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
		// With no schema, the server accepts a person entry that carries only its uid in the name
		// and a certificate.
		config.setSchema(null);
		final InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.add(new Entry("dc=example,dc=org", new Attribute("objectClass", "domain")));
		// In Java source the DN reads uid=erin\\\\x, which in DN syntax is one escaped backslash,
		// so the stored uid is erin\x. The user below has the same directory name, so the filter
		// must escape that backslash to match it. The trailing 2 there is the number the directory
		// is created with.
		server.add(new Entry("uid=erin\\\\x,dc=example,dc=org", new Attribute("objectClass", "person"),
				new Attribute("userCertificate", erin.cert().getEncoded())));
		server.startListening();
		try {
			JiraHost.DIRECTORIES.add(new StubDirectory(2, "ldap", DirectoryType.CONNECTOR, "ldap")
					.setValue("ldap.url", "ldap://127.0.0.1:" + server.getListenPort())
					.setValue("ldap.basedn", "dc=example,dc=org").setValue("ldap.user.username", "uid"));
			JiraHost.USERS.add(new StubUser("erin", "erin\\x", "Erin", "erin@example.org", 2));
			app.setBoolean(EProperty.USER_DIRECTORY_LDAP_QUERY_SMIME, true);

			// Found by the directory user name (escaped in the filter); the entry carries no mail address.
			assertTrue(wire(decryptSmime(send(mail("Login fails", ""), "erin@example.org")[0].message, erin))
					.contains("Hello"));
		} finally {
			server.shutDown(true);
		}
	}

	/**
	 * carol has no key, so the behaviour setting decides her copy. ALLOW returns the very input,
	 * unmarked, and BLOCK returns a marked copy. REPORT returns a report without the original
	 * body, in German for carol and in the site default for dave, who is no user here.
	 */
	@Test
	void recipientWithoutKeyGetsPlainMailNothingOrReportInOwnLanguage() throws Exception {
		final MimeMessage input = mail("Login fails", "");

		app.setString(EProperty.ENCRYPTION_FAILURE_BEHAVIOR, "ALLOW");
		final MessageAndAddress allowed = send(input, "carol@example.org")[0];
		assertSame(input, allowed.message);
		assertFalse(withheld(allowed));

		app.setString(EProperty.ENCRYPTION_FAILURE_BEHAVIOR, "BLOCK");
		assertTrue(withheld(send(input, "carol@example.org")[0]));
		// The mark goes on the recipient's copy, never on the caller's message.
		assertNull(input.getHeader("X-Do-Not-Send"));

		app.setString(EProperty.ENCRYPTION_FAILURE_BEHAVIOR, "REPORT");
		final MessageAndAddress[] reports = send(input, "carol@example.org", "dave@example.org");
		assertFalse(withheld(reports[0]));
		assertTrue(((String) reports[0].message.getContent()).contains("kein g\u00fcltiger Schl\u00fcssel"));
		// An address without a user gets the site default language.
		assertTrue(((String) reports[1].message.getContent()).contains("no valid key was found for you"));
		assertFalse(wire(reports[1].message).contains("Hello"));
	}

	/**
	 * Under BLOCK every unencrypted copy for carol is withheld, so an unmarked copy shows that
	 * encryption was skipped. A plain mail is withheld. A mail carrying the header the pattern
	 * names passes, and so does one whose only link is the reset page under BASE.
	 */
	@Test
	void skipPatternAndPasswordResetMailSkipEncryption() throws Exception {
		app.setString(EProperty.ENCRYPTION_FAILURE_BEHAVIOR, "BLOCK");
		app.setString(EProperty.TWEAK_SKIP_ENCRYPTION_REGEX, "^X-Newsletter: yes$");
		app.setBoolean(EProperty.ALLOW_PASSWORD_RESET_MAIL, true);
		final MimeMessage newsletter = mail("News", "");
		newsletter.setHeader("X-Newsletter", "yes");
		final String reset = "<a href=\"" + BASE + "/secure/ForgotLoginDetails.jspa\">reset</a>";

		assertTrue(withheld(send(mail("Login fails", ""), "carol@example.org")[0]));
		assertFalse(withheld(send(newsletter, "carol@example.org")[0]));
		assertFalse(withheld(send(mail("Reset", reset), "carol@example.org")[0]));
		// A reset link next to an issue link is no plain account mail.
		assertTrue(withheld(send(mail("Reset", reset + "<a href=\"" + BASE + "/browse/ABC-1\">x</a>"),
				"carol@example.org")[0]));
	}

	/**
	 * Only dave is put into the group named in the settings. Neither recipient has a key, yet in
	 * one call dave's copy passes and carol's is withheld, so the decision is made per recipient.
	 */
	@Test
	void whitelistGroupMembersGetPlainMailAndOthersStayAffected() throws Exception {
		app.setString(EProperty.ENCRYPTION_FAILURE_BEHAVIOR, "BLOCK");
		app.setString(EProperty.WHITELIST_USER_GROUP, "plain-mail");
		JiraHost.USERS.addToGroup("plain-mail", JiraHost.USERS.add(new StubUser("dave", "Dave", "dave@example.org")));

		final MessageAndAddress[] out = send(mail("Login fails", ""), "dave@example.org", "carol@example.org");
		assertFalse(withheld(out[0]));
		assertTrue(withheld(out[1]));
	}

	/**
	 * The link to ABC-1 under BASE ties the mail to project ABC, whose switch lives in the project
	 * properties under its key. With the switch on, carol's copy needs encryption and is withheld
	 * under BLOCK; with it off, the same mail passes.
	 */
	@Test
	void projectSwitchDecidesForMailsAboutTheProject() throws Exception {
		app.setString(EProperty.ENCRYPTION_FAILURE_BEHAVIOR, "BLOCK");
		app.setBoolean(EProperty.ENABLE_PROJECT_SPECIFIC_ENCRYPTION, true);
		final StubProject abc = JiraHost.PROJECTS.add(new StubProject("ABC", carol));
		JiraHost.PROJECTS.addIssue(new StubIssue("ABC-1", abc));
		final String link = "<a href=\"" + BASE + "/browse/ABC-1\">ABC-1</a>";

		PropertiesUtil.getProjectProps().setBoolean(EProperty.PROJECT_ENABLE_ENCRYPTION, true, "ABC");
		assertTrue(withheld(send(mail("Login fails", link), "carol@example.org")[0]));
		PropertiesUtil.getProjectProps().setBoolean(EProperty.PROJECT_ENABLE_ENCRYPTION, false, "ABC");
		assertFalse(withheld(send(mail("Login fails", link), "carol@example.org")[0]));
		// A mail about no project follows the no-project state (off by default).
		assertFalse(withheld(send(mail("Digest", ""), "carol@example.org")[0]));
	}

	/**
	 * alice has a certificate, so her copy is encrypted and its subject protected. The default
	 * mail server's prefix "[JIRA]" stays, and with KEEP_ID so does the issue the subject names:
	 * "[JIRA] (ABC-10) Login fails" becomes "[JIRA] (ABC-10) ...". "Digest" has no prefix of its
	 * own yet becomes "[JIRA] ...", so the prefix comes from the mail server.
	 */
	@Test
	void protectedSubjectKeepsPrefixAndTheIssueTheSubjectNames() throws Exception {
		app.setBoolean(EProperty.SUBJECT_PROTECTION, true);
		app.setBoolean(EProperty.SUBJECT_PROTECTION_KEEP_ID, true);
		app.setString(EProperty.TWEAK_SUBJECT_PROTECTION_METHOD, "protected-headers-v1");
		JiraHost.MAIL.setDefaultSMTPMailServer(new StubSmtpMailServer("127.0.0.1", 2525, SENDER, "[JIRA]"));
		final StubProject abc = JiraHost.PROJECTS.add(new StubProject("ABC", carol));
		JiraHost.PROJECTS.addIssue(new StubIssue("ABC-1", abc));
		JiraHost.PROJECTS.addIssue(new StubIssue("ABC-10", abc));
		final String links = "<a href=\"" + BASE + "/browse/ABC-1\">1</a> <a href=\"" + BASE + "/browse/ABC-10\">10</a>";

		// "ABC-1" is part of "ABC-10" but is not the issue the subject names.
		assertEquals("[JIRA] (ABC-10) ...",
				send(mail("[JIRA] (ABC-10) Login fails", links), "alice@example.org")[0].message.getSubject());
		assertEquals("[JIRA] ...", send(mail("Digest", ""), "alice@example.org")[0].message.getSubject());
	}
}
