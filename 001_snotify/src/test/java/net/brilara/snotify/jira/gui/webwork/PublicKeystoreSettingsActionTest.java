/*
 * Checks the Verify settings, Update and Clear Cache buttons of the public keystore admin action
 * against key sources built on the fly. These are a BKS store, a PKCS#7 bundle, a GnuPG key ring
 * and key box, an HKP stub server, an in-memory LDAP directory and keys stored in user properties.
 * The LDAP server, Alice's S/MIME certificate and her PGP key ring are static and built once for
 * all tests, while each test gets its own plugin host and temporary folder. verify posts a form
 * with the address to check and cuts the verification block out of the page, and assertLine then
 * looks in it for a result box of a given kind holding a given text.
 */
package net.brilara.snotify.jira.gui.webwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.embedded.api.DirectoryType;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.jira.common.JiraUser;
import net.brilara.snotify.jira.gui.GuiHost;
import net.brilara.thirdparty.org.bouncycastle.bcpg.ArmoredOutputStream;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaCertStore;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSProcessableByteArray;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSSignedDataGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.common.StubDirectory;
import stubs.hkp.HkpKeyServer;
import stubs.jira.JiraHost;
import stubs.jira.PluginHost;
import stubs.jira.StubUser;

/**
 * The administrator verifies each public key source with an address that has a key (success
 * lines), one that has none (warning) and a broken setting (error); Update stores, every button
 * expires the cached public keys, Clear Cache answers its notice.
 */
class PublicKeystoreSettingsActionTest {

	private static final String ALICE = "alice@example.org";
	private static final String BOB = "bob@example.org";
	private static final String SUBMIT = "/secure/admin/SnotifyKeystoreSettingsAction!submit";
	/**
	 * Started in startDirectory and shut down in stopDirectory; every test that reaches LDAP uses
	 * its listen port, which is only known once listening has started.
	 */
	private static InMemoryDirectoryServer ldap;
	private static TestKeys.Smime aliceCert;
	private static TestKeys.Pgp aliceKey;

	@AutoClose
	private final PluginHost host = GuiHost.start();
	@TempDir
	Path dir;

	/** One directory for the S/MIME LDAP sources (people) and the PGP key directory (key space). */
	@BeforeAll
	static void startDirectory() throws Exception {
		aliceCert = TestKeys.smimeCert(ALICE);
		aliceKey = TestKeys.pgpKeyRing(ALICE, "pw".toCharArray());
		// The key directory entry holds the key as ASCII armor text, so the public ring is armored
		// here. The try block closes the armor stream, which writes the footer, before the bytes
		// are read for the pgpKey attribute.
		final ByteArrayOutputStream armored = new ByteArrayOutputStream();
		try (ArmoredOutputStream out = new ArmoredOutputStream(armored)) {
			aliceKey.pub().encode(out);
		}
		final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
		// A null schema turns off schema checking in the in-memory server, so entries with object
		// classes such as pgpServerInfo and pgpKeyInfo are accepted without defining them.
		config.setSchema(null);
		ldap = new InMemoryDirectoryServer(config);
		ldap.add(new Entry("dc=example,dc=org", new Attribute("objectClass", "domain")));
		ldap.add(new Entry("ou=people,dc=example,dc=org", new Attribute("objectClass", "organizationalUnit")));
		// Alice has a mail attribute and a DER certificate, while Bob has only a mail attribute,
		// so lookups for him find the user but no key; no entry has Carol's address.
		ldap.add(new Entry("uid=alice,ou=people,dc=example,dc=org", new Attribute("objectClass", "person"),
				new Attribute("mail", ALICE), new Attribute("userCertificate", aliceCert.cert().getEncoded())));
		ldap.add(new Entry("uid=bob,ou=people,dc=example,dc=org", new Attribute("objectClass", "person"),
				new Attribute("mail", BOB)));
		// The pgpServerInfo entry names ou=keys as the base of the key space, where the single
		// pgpKeyInfo entry carries Alice's user ID and her armored ring.
		ldap.add(new Entry("cn=PGPServerInfo,dc=example,dc=org", new Attribute("objectClass", "pgpServerInfo"),
				new Attribute("pgpBaseKeySpaceDN", "ou=keys,dc=example,dc=org")));
		ldap.add(new Entry("ou=keys,dc=example,dc=org", new Attribute("objectClass", "organizationalUnit")));
		ldap.add(new Entry("pgpCertID=1,ou=keys,dc=example,dc=org", new Attribute("objectClass", "pgpKeyInfo"),
				new Attribute("pgpUserId", "Test <" + ALICE + ">"),
				new Attribute("pgpKey", armored.toString(StandardCharsets.US_ASCII))));
		ldap.startListening();
	}

	@AfterAll
	static void stopDirectory() {
		ldap.shutDown(true);
	}

	@Test
	void smimeKeyStoreAndCertificateBundle() throws Exception {
		final KeyStore bks = KeyStore.getInstance("BKS", SecurityUtil.getProvider());
		// Loading with a null stream creates an empty store, which must happen before any entry
		// can be set.
		bks.load(null, null);
		bks.setCertificateEntry("alice", aliceCert.cert());
		final Path bksFile = dir.resolve("public.bks");
		try (OutputStream out = Files.newOutputStream(bksFile)) {
			bks.store(out, "store".toCharArray());
		}
		final String[] bksForm = { "smimePublicKeystoreLocation", bksFile.toString(), "smimePublicKeystoreType", "BKS" };
		// The same form is checked for an address with a certificate (two success lines and no
		// error box) and for one without a certificate (a warning).
		String html = verify(ALICE, bksForm);
		assertLine(html, "success", "There is a certificate for alice@example.org.");
		assertLine(html, "success", "A valid key was found.");
		assertFalse(html.contains("aui-message-error"), html);
		assertLine(verify(BOB, bksForm), "warning", "There is no certificate for bob@example.org.");

		final CMSSignedDataGenerator bundle = new CMSSignedDataGenerator();
		// A SignedData with empty content and no signer holds only the certificate, which is the
		// usual form of a .p7b bundle.
		bundle.addCertificates(new JcaCertStore(List.of(aliceCert.cert())));
		final Path p7b = Files.write(dir.resolve("public.p7b"),
				bundle.generate(new CMSProcessableByteArray(new byte[0])).getEncoded());
		final String[] p7bForm = { "smimePublicKeystoreLocation", p7b.toString(), "smimePublicKeystoreType", "PKCS7" };
		assertLine(verify(ALICE, p7bForm), "success", "A valid key was found.");
		assertLine(verify(BOB, p7bForm), "warning", "There is no certificate for bob@example.org.");

		// Overwriting the bundle with plain text leaves the form pointing at a file that cannot be
		// parsed, and this must give an error line, not a warning.
		Files.writeString(p7b, "no bundle");
		assertLine(verify(ALICE, p7bForm), "error", "The certificate bundle could not be loaded");
		assertLine(verify(ALICE, "smimePublicKeystoreLocation", dir.resolve("missing.bks").toString(),
				"smimePublicKeystoreType", "BKS"), "error", "missing.bks does not exist or cannot be read.");
	}

	@Test
	void externalLdapDirectory() throws Exception {
		// Parameter names and values alternate, so index 3 is the port value; the end of the test
		// overwrites it to reuse the form with a bad port.
		final String[] form = { "smimePublicLdapHost", "127.0.0.1", "smimePublicLdapPort",
				String.valueOf(ldap.getListenPort()), "smimePublicLdapDn", "ou=people,dc=example,dc=org",
				"smimePublicLdapFilter", "(objectClass=person)", "smimePublicLdapMailAttr", "mail" };
		final String html = verify(ALICE, form);
		assertLine(html, "success", "The user alice@example.org was found.");
		assertLine(html, "success", "A valid key was found.");
		assertLine(verify(BOB, form), "warning", "No key was found.");
		// Carol has no entry at all, so the lookup reports a missing user, whereas for Bob it
		// reports a missing key.
		assertLine(verify("carol@example.org", form), "warning", "The user carol@example.org was not found.");

		form[3] = String.valueOf(closedPort());
		// A port with no listener gives a connection error that names the LDAP URL, while a port
		// that is not a number is rejected before any connection is tried.
		assertLine(verify(ALICE, form), "error", "Could not connect to ldap://127.0.0.1:" + form[3]);
		form[3] = "none";
		assertLine(verify(ALICE, form), "error", "The port is not a number: none");
	}

	@Test
	void userDirectoryOfTheUser() throws Exception {
		// The stub directory carries the number 2 that the stub users below also carry. Its
		// settings point at the in-memory server, with users found by uid under ou=people relative
		// to the base DN.
		final StubDirectory directory = new StubDirectory(2, "Corporate", DirectoryType.CONNECTOR, "ldap")
				.setValue("ldap.url", "ldap://127.0.0.1:" + ldap.getListenPort())
				.setValue("ldap.basedn", "dc=example,dc=org").setValue("ldap.user.dn", "ou=people")
				.setValue("ldap.user.username", "uid");
		JiraHost.DIRECTORIES.add(directory);
		JiraHost.USERS.add(new StubUser("alice", "alice", "Alice", ALICE, 2));
		JiraHost.USERS.add(new StubUser("bob", "bob", "Bob", BOB, 2));
		final String[] form = { "smimePublicUserDirectory", "true" };

		final String html = verify(ALICE, form);
		assertLine(html, "success", "The user alice@example.org was found.");
		assertLine(html, "success", "A valid key was found.");
		assertLine(verify(BOB, form), "warning", "No key was found.");
		// Carol is not a Jira user, so the check stops at the user search and reports that no user
		// has the address.
		assertLine(verify("carol@example.org", form), "warning", "No user has the e-mail address carol@example.org");

		directory.setValue("ldap.url", "ldap://127.0.0.1:" + closedPort());
		// Only the start of the message is compared here, because the port number changes from run
		// to run.
		assertLine(verify(ALICE, form), "error", "Could not connect to ldap://127.0.0.1:");
	}

	@Test
	void keysUploadedByUsers() throws Exception {
		final ISnotifyUserProperties userProps = host.getComponent(ISnotifyUserProperties.class);
		// Alice gets a certificate, a PGP ring and its master key ID stored as her own uploads,
		// Bob gets nothing, and Carol gets bytes that are not a certificate.
		final JiraUser alice = new JiraUser(JiraHost.USERS.add(new StubUser("alice", "Alice", ALICE)));
		userProps.setBytes(EProperty.EMAIL_SMIME_CERT, aliceCert.cert().getEncoded(), alice);
		userProps.setBytes(EProperty.EMAIL_PGP_KEY, aliceKey.pub().getEncoded(), alice);
		userProps.setLong(EProperty.EMAIL_PGP_KEY_ID, aliceKey.pub().getPublicKey().getKeyID(), alice);
		JiraHost.USERS.add(new StubUser("bob", "Bob", BOB));
		final JiraUser carol = new JiraUser(JiraHost.USERS.add(new StubUser("carol", "Carol", "carol@example.org")));
		userProps.setBytes(EProperty.EMAIL_SMIME_CERT, "no certificate".getBytes(StandardCharsets.US_ASCII), carol);
		final String[] form = { "allowPublicSmimeCertOverwrite", "true", "allowPublicPgpKeyOverwrite", "true" };

		final String html = verify(ALICE, form);
		// Counts occurrences by splitting: n occurrences give n + 1 pieces, as long as the text is
		// not at the very end of the slice, since split drops trailing empty strings. Two hits
		// mean both the S/MIME certificate and the PGP key were found for Alice.
		assertEquals(2, html.split("A valid key was found.").length - 1, html);
		assertLine(html, "success", "PGP keys uploaded by users");
		assertLine(verify(BOB, form), "warning", "The user with the e-mail address bob@example.org has not uploaded a key.");
		assertLine(verify("carol@example.org", form), "error", "The key could not be read.");
	}

	@Test
	void pgpKeyRingAndKeyBox() throws Exception {
		// A binary public key ring file, written from the encoded ring with no armor.
		final Path ring = Files.write(dir.resolve("pubring.gpg"), aliceKey.pub().getEncoded());
		final String[] form = { "pgpPublicKeystoreLocation", ring.toString(), "pgpPublicKeystoreType", "KEYRING" };
		final String html = verify(ALICE, form);
		assertLine(html, "success", "There is a key for alice@example.org.");
		assertLine(html, "success", "A valid key was found.");
		assertLine(verify(BOB, form), "warning", "There is no key for bob@example.org.");
		// A cut-off key ring does not load (text without a packet would only be an empty ring).
		Files.write(ring, Arrays.copyOf(aliceKey.pub().getEncoded(), 100));
		assertLine(verify(ALICE, form), "error", "The keys could not be loaded");

		final Path kbx = Files.write(dir.resolve("pubring.kbx"), keyBox(aliceKey.pub()));
		final String[] kbxForm = { "pgpPublicKeystoreLocation", kbx.toString(), "pgpPublicKeystoreType", "KBX" };
		assertLine(verify(ALICE, kbxForm), "success", "A valid key was found.");
		assertLine(verify(BOB, kbxForm), "warning", "There is no key for bob@example.org.");
	}

	@Test
	void pgpKeyServerAndKeyDirectory() throws Exception {
		try (HkpKeyServer server = new HkpKeyServer()) {
			// The stub key server lists Alice's key under its key ID in hex, together with her
			// user ID; the other arguments are passed as zero or empty.
			server.addKey(Long.toHexString(aliceKey.pub().getPublicKey().getKeyID()), 0, 0, "", "",
					"Test <" + ALICE + ">");
			final String[] form = { "pgpPublicKeyserverLocation", "hkp://127.0.0.1:" + server.getPort() };
			// The key server check reports an info line rather than a success line.
			assertLine(verify(ALICE, form), "info", "The key server holds a key for alice@example.org.");
			assertLine(verify(BOB, form), "warning", "The key server holds no key for bob@example.org.");
		}
		final int closed = closedPort();
		assertLine(verify(ALICE, "pgpPublicKeyserverLocation", "hkp://127.0.0.1:" + closed), "error",
				"Could not connect to http://127.0.0.1:" + closed);

		// An LDAP address is a PGP key directory; the test points it at the local server.
		final String[] form = { "pgpPublicKeyserverLocation", "ldap://127.0.0.1:" + ldap.getListenPort() };
		assertLine(verify(ALICE, form), "success", "A valid key was found.");
		assertLine(verify(BOB, form), "warning", "The directory holds no key for bob@example.org.");
		// A closed port on an LDAP address gives a failed lookup for the address, not the
		// connection error seen in the HKP case.
		assertLine(verify(ALICE, "pgpPublicKeyserverLocation", "ldap://127.0.0.1:" + closed), "error",
				"The lookup for alice@example.org failed.");
	}

	@Test
	void updateStoresAndEveryButtonExpiresTheCachedKeys() throws Exception {
		final ISnotifyAppProperties props = host.getComponent(ISnotifyAppProperties.class);
		final long before = System.currentTimeMillis();
		// Parameters come in name and value pairs; "Update" twice means the Update button was
		// pressed, and activeTab must come back in the page.
		final String update = host.post(SUBMIT, "Update", "Update", "activeTab", "PGP", "smimePublicKeystoreLocation",
				"/keys/public.p7b", "smimePublicKeystoreType", "PKCS7", "pgpPublicKeyserverLocation", "hkp://127.0.0.1:11371",
				"allowPublicPgpKeyOverwrite", "true", "smimePublicLdapHost", "127.0.0.1");
		assertTrue(update.contains("The settings were stored.") && update.contains("name=\"activeTab\" value=\"PGP\""), update);
		assertEquals("/keys/public.p7b", props.getString(EProperty.PUBLIC_KEYSTORE_SMIME_LOCATION));
		assertEquals("PKCS7", props.getString(EProperty.PUBLIC_KEYSTORE_SMIME_TYPE));
		assertEquals("hkp://127.0.0.1:11371", props.getString(EProperty.PUBLIC_KEYSERVER_PGP_LOCATION));
		assertEquals("127.0.0.1", props.getString(EProperty.PUBLIC_LDAP_HOST_SMIME));
		assertTrue(props.getBoolean(EProperty.ALLOW_PGP_PUBLIC_KEY_OVERWRITE));
		// Update also sets the expiry timestamp, so cached public keys expire. Comparing it with
		// the time taken before the post proves the timestamp was written by this request.
		assertTrue(props.getLong(EProperty.EXPIRE_KEYS_PUBLIC_TIMESTAMP) >= before);

		// The timestamp is reset to 0 so that the next check shows Clear Cache sets it again.
		props.setLong(EProperty.EXPIRE_KEYS_PUBLIC_TIMESTAMP, 0L);
		final String clear = host.post(SUBMIT, "Clear Cache", "Clear Cache", "smimePublicKeystoreLocation", "/other.p7b");
		assertTrue(props.getLong(EProperty.EXPIRE_KEYS_PUBLIC_TIMESTAMP) >= before);
		// Clear Cache sets the timestamp but does not store form fields, so the location posted
		// with it is ignored.
		assertEquals("/keys/public.p7b", props.getString(EProperty.PUBLIC_KEYSTORE_SMIME_LOCATION));
		assertTrue(clear.contains("Cached public keys expire now."), clear);
	}

	/** Presses Verify settings with the form and the address; returns the verification HTML. */
	private String verify(final String email, final String... form) {
		final List<String> parameters = new ArrayList<>(Arrays.asList(form));
		// The address and the Verify settings button are added after the form, and the tab sent is
		// always SMIME.
		parameters.addAll(List.of("activeTab", "SMIME", "verificationEmail", email, "Verify settings", "Verify settings"));
		return verification(host.post(SUBMIT, parameters.toArray(new String[0])));
	}

	/** The verification result lines of the page. */
	static String verification(final String page) {
		// The page must contain the verification div before its first form tag; if the div is
		// missing, indexOf returns -1 and substring throws.
		return page.substring(page.indexOf("<div id=\"verification\">"), page.indexOf("<form"));
	}

	/** Asserts a result box of the kind holding the text. */
	static void assertLine(final String html, final String type, final String text) {
		// Splitting on the start of a message box puts each box into one piece that begins with
		// its kind and a quote, so both the kind and the text are matched within the same box. The
		// first piece is the markup before any box.
		for (final String box : html.split("<div class=\"aui-message aui-message-")) {
			if (box.startsWith(type + "\"") && box.contains(text)) {
				return;
			}
		}
		throw new AssertionError("No " + type + " line with \"" + text + "\" in: " + html);
	}

	private static int closedPort() throws Exception {
		// Port 0 asks the system for a free port; closing the socket on return leaves a port
		// number with no listener, so connections to it are refused.
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	/** A GnuPG key box file: header blob and one OpenPGP blob (version 4 fingerprints). */
	private static byte[] keyBox(final PGPPublicKeyRing ring) throws Exception {
		final List<PGPPublicKey> keys = new ArrayList<>();
		ring.getPublicKeys().forEachRemaining(keys::add);
		final byte[] keyBlock = ring.getEncoded();
		// The blob has 20 bytes before the key table, then 28 bytes per key (a 20-byte fingerprint
		// plus two ints), then 30 more bytes (the 10 written below plus 20 zero bytes). The key
		// block therefore starts at infoEnd; for a ring of two keys that is 20 + 56 + 30 = 106.
		final int infoEnd = 20 + 28 * keys.size() + 30;
		final ByteArrayOutputStream blobBytes = new ByteArrayOutputStream();
		final DataOutputStream blob = new DataOutputStream(blobBytes);
		// The blob length counts the info part, the key block and the 20-byte SHA-1 digest
		// appended at the end.
		blob.writeInt(infoEnd + keyBlock.length + 20);
		blob.write(new byte[] { 2, 1, 0, 0 });
		blob.writeInt(infoEnd);
		blob.writeInt(keyBlock.length);
		blob.writeShort(keys.size());
		blob.writeShort(28);
		for (int k = 0; k < keys.size(); k++) {
			blob.write(keys.get(k).getFingerprint());
			// Each table entry points 12 bytes into its own fingerprint, which sits at 20 + 28 *
			// k; for the first key that is offset 32.
			blob.writeInt(20 + 28 * k + 12);
			blob.writeInt(0);
		}
		// serial number, user IDs, signatures (none), then trust, validity, RFU, recheck, newest,
		// created and a reserved word
		blob.write(new byte[] { 0, 0, 0, 0, 0, 12, 0, 0, 0, 4 });
		blob.write(new byte[20]);
		blob.write(keyBlock);
		// The digest covers every blob byte written so far, so it must come after the key block
		// and before the blob is copied into the file.
		blob.write(MessageDigest.getInstance("SHA-1").digest(blobBytes.toByteArray()));
		final ByteArrayOutputStream file = new ByteArrayOutputStream();
		final DataOutputStream header = new DataOutputStream(file);
		// The header blob is 32 bytes long: this 4-byte length, the 8 bytes ending in the KBXf
		// tag, and 20 zero bytes.
		header.writeInt(32);
		header.write(new byte[] { 1, 1, 0, 0, 'K', 'B', 'X', 'f' });
		header.write(new byte[20]);
		file.write(blobBytes.toByteArray());
		return file.toByteArray();
	}
}
