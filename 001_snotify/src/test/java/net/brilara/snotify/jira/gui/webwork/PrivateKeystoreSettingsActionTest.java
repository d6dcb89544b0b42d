/*
 * Tests the private key store settings action. Each test sets up a default mail server with a
 * sender address and a project with its own address that encrypts by default, so verification has
 * two addresses to check. A temporary PKCS12 store or PGP secret ring holds a key for the sender
 * only. Verify settings is posted with that file, and the verification HTML is checked line by
 * line with the helpers shared with the public key store test. Update stores the form and Clear
 * Cache leaves it as it is, and both move the expiry time stamp of the cached private keys to now.
 */
package net.brilara.snotify.jira.gui.webwork;

import static net.brilara.snotify.jira.gui.webwork.PublicKeystoreSettingsActionTest.assertLine;
import static net.brilara.snotify.jira.gui.webwork.PublicKeystoreSettingsActionTest.verification;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.jira.gui.GuiHost;

import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.common.StubSmtpMailServer;
import stubs.jira.JiraHost;
import stubs.jira.PluginHost;
import stubs.jira.StubProject;

/**
 * The administrator verifies the private keys for the sender address of the mail server and
 * the address of an encrypting project (one with a key, one without), a wrong password is an error;
 * Update stores and reads back, every button expires the cached private keys.
 */
class PrivateKeystoreSettingsActionTest {

	/**
	 * Only the sender gets a key, so the project address always produces the warning line.
	 */
	private static final String SENDER = "jira@example.org";
	private static final String PROJECT = "abc@example.org";

	/**
	 * Every button posts to this submit command; the button's name and value say which one was
	 * pressed.
	 */
	private static final String SUBMIT = "/secure/admin/SnotifyPrivateKeystoreSettingsAction!submit";

	@AutoClose
	private final PluginHost host = GuiHost.start();
	private final ISnotifyAppProperties props = host.getComponent(ISnotifyAppProperties.class);
	@TempDir
	Path dir;

	@BeforeEach
	void senderAndEncryptingProject() {
		JiraHost.MAIL.setDefaultSMTPMailServer(new StubSmtpMailServer("127.0.0.1", 25, SENDER, "[JIRA]"));
		JiraHost.PROJECTS.add(new StubProject("ABC", JiraHost.AUTH.getLoggedInUser()).setEmail(PROJECT));
		// With project encryption enabled and on by default, the project encrypts, so its address
		// is checked as well.
		props.setBoolean(EProperty.ENABLE_PROJECT_SPECIFIC_ENCRYPTION, true);
		props.setBoolean(EProperty.DEFAULT_PROJECT_ENCRYPTION_STATE, true);
	}

	@Test
	void smimeKeyStoreWithTheSendersKey() throws Exception {
		final TestKeys.Smime sender = TestKeys.smimeCert(SENDER);
		// The store comes from the library's provider and holds one entry, "jira", with the
		// sender's key and certificate; the verification reports the entry under that name.
		final KeyStore p12 = KeyStore.getInstance("PKCS12", SecurityUtil.getProvider());
		// A KeyStore must be loaded before entries can be added; loading with null initialises an
		// empty store.
		p12.load(null, null);
		p12.setKeyEntry("jira", sender.key(), "secret".toCharArray(), new Certificate[] { sender.cert() });
		final Path file = dir.resolve("private.p12");
		try (OutputStream out = Files.newOutputStream(file)) {
			// The store and the key entry use the same password, so the one form password opens
			// both.
			p12.store(out, "secret".toCharArray());
		}

		final String html = verify("smimePrivateKeystoreLocation", file.toString(), "smimePrivateKeystorePassword", "secret");
		assertLine(html, "success", "There is a certificate for jira@example.org.");
		assertLine(html, "success", "The private key jira can be used.");
		assertLine(html, "success", "A valid key was found.");
		assertLine(html, "warning", "There is no certificate for abc@example.org.");

		// A wrong password already fails when the store is loaded, so the verification reports
		// that as an error.
		assertLine(verify("smimePrivateKeystoreLocation", file.toString(), "smimePrivateKeystorePassword", "wrong"),
				"error", "The key store could not be loaded");
		// A given address is the only one checked.
		final String given = verify("smimePrivateKeystoreLocation", file.toString(), "smimePrivateKeystorePassword",
				"secret", "verificationEmail", PROJECT);
		assertLine(given, "warning", "There is no certificate for abc@example.org.");
		assertFalse(given.contains(SENDER), given);
	}

	@Test
	void pgpKeyRingWithTheSendersKey() throws Exception {
		// A secret key ring for the sender, protected by "secret"; its public parts can be read
		// without the password.
		final Path file = Files.write(dir.resolve("secring.gpg"),
				TestKeys.pgpKeyRing(SENDER, "secret".toCharArray()).secret().getEncoded());

		final String html = verify("pgpPrivateKeystoreLocation", file.toString(), "pgpPrivateKeyPassword", "secret");
		assertLine(html, "success", "There is a key for jira@example.org.");
		assertLine(html, "success", "The password opens the key");
		assertLine(html, "success", "A valid key was found.");
		assertLine(html, "warning", "There is no key for abc@example.org.");

		// The ring is found and read, but the wrong password fails when the key is unlocked, which
		// is a separate error.
		assertLine(verify("pgpPrivateKeystoreLocation", file.toString(), "pgpPrivateKeyPassword", "wrong"), "error",
				"The password does not open the key");
	}

	@Test
	void updateStoresAndEveryButtonExpiresTheCachedKeys() throws Exception {
		// Taken before the POST, so a stored expiry at or after this time shows the button set it.
		final long before = System.currentTimeMillis();
		// The form sends the fields of both tabs while the PGP tab is active, and Update stores
		// all of them.
		final String update = host.post(SUBMIT, "Update", "Update", "activeTab", "PGP", "smimePrivateKeystoreLocation",
				"/keys/private.p12", "smimePrivateKeystorePassword", "secret", "pgpPrivateKeystoreLocation", "/keys/secring.gpg");
		assertTrue(update.contains("The settings were stored."), update);
		assertEquals("/keys/private.p12", props.getString(EProperty.PRIVATE_SMIME_KEYSTORE_LOCATION));
		assertArrayEquals("secret".toCharArray(), props.getPassword(EProperty.PRIVATE_SMIME_KEY_PASSWORD));
		assertEquals("/keys/secring.gpg", props.getString(EProperty.PRIVATE_PGP_KEYSTORE_LOCATION));
		assertTrue(props.getLong(EProperty.EXPIRE_KEYS_PRIVATE_TIMESTAMP) >= before);
		assertTrue(host.render(SUBMIT.replace("submit", "input")).contains("value=\"/keys/private.p12\""));

		// Reset to zero so the next check can only pass if Clear Cache writes a new time stamp.
		props.setLong(EProperty.EXPIRE_KEYS_PRIVATE_TIMESTAMP, 0L);
		// The form sends another location, but Clear Cache stores no fields, so the stored
		// location stays unchanged.
		final String clear = host.post(SUBMIT, "Clear Cache", "Clear Cache", "smimePrivateKeystoreLocation", "/other.p12");
		assertTrue(props.getLong(EProperty.EXPIRE_KEYS_PRIVATE_TIMESTAMP) >= before);
		assertEquals("/keys/private.p12", props.getString(EProperty.PRIVATE_SMIME_KEYSTORE_LOCATION));
		assertTrue(clear.contains("Cached private keys expire now."), clear);
	}

	/** Presses Verify settings with the form; returns the verification HTML. */
	private String verify(final String... form) {
		// The form is name and value pairs in order. The active tab and the Verify settings button
		// are added to it, and the page is passed to the shared verification helper.
		final List<String> parameters = new ArrayList<>(Arrays.asList(form));
		parameters.addAll(List.of("activeTab", "SMIME", "Verify settings", "Verify settings"));
		return verification(host.post(SUBMIT, parameters.toArray(new String[0])));
	}
}
