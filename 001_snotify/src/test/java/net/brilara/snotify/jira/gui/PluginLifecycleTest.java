/*
 * Starts and stops the add-on through PluginHost and checks what its lifecycle leaves in the
 * stubbed host: the incoming mail caches, the stored GUI and mailer versions, the settings upgrade
 * steps, and the keys handed to a newly created user. Each test gets its own freshly reset host
 * and its own empty cache manager. The after-each hook stops the host and restores the shared
 * cache manager. Settings are read and written through appProps, which wraps the same application
 * properties the add-on uses.
 */
package net.brilara.snotify.jira.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.cache.CacheManager;
import com.atlassian.crowd.event.user.UserCreatedEvent;
import com.atlassian.jira.component.ComponentAccessor;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Properties;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.enums.EEncryptionTypePriority;
import net.brilara.snotify.atlassian.common.properties.ASnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.jira.common.JiraConstants;
import net.brilara.snotify.jira.common.JiraUser;
import net.brilara.snotify.jira.common.SnotifyAppProperties;
import net.brilara.snotify.jira.gui.update.SnotifyUpdateManager;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.common.StubCacheManager;
import stubs.common.StubSmtpMailServer;
import stubs.jira.JiraHost;
import stubs.jira.PluginHost;
import stubs.jira.StubUser;

/**
 * The add-on started and stopped by the host's plugin system: caches, mailer version probe, stored
 * versions, settings upgrade, and keys of earlier incoming mail for new users.
 */
class PluginLifecycleTest {

	/**
	 * These names must match the caches the add-on creates, since getManagedCache and getCache
	 * look caches up by these strings.
	 */
	private static final String PGP_CACHE = "net.brilara.snotify.jira.cache.pgp.incomingMail";
	private static final String SMIME_CACHE = "net.brilara.snotify.jira.cache.smime.incomingMail";

	/** Set up, not started: each test starts it. */
	@AutoClose
	private final PluginHost host = GuiHost.host();
	/**
	 * Wraps JiraHost.APP_PROPERTIES, so values set here before start are the ones the add-on sees.
	 */
	private final ISnotifyAppProperties appProps = new SnotifyAppProperties(JiraHost.APP_PROPERTIES);
	/** The host's cache manager, here without the caches earlier tests made. */
	private final StubCacheManager caches = new StubCacheManager();
	private GreenMail mail;

	@BeforeEach
	void freshCaches() {
		// Registered before each test, so the caches made on start land in this test's manager.
		ComponentAccessor.register(CacheManager.class, caches);
	}

	@AfterEach
	void stop() {
		host.stop();
		// Puts the host's own cache manager back, so later tests that don't register one are
		// unaffected.
		ComponentAccessor.register(CacheManager.class, JiraHost.CACHES);
		if (mail != null) {
			mail.stop();
		}
	}

	@Test
	void startCreatesCachesStoresVersionsAfterProbeMailAndStopEmptiesCaches() throws Exception {
		// A dynamic port keeps the SMTP server from clashing with ports already in use.
		mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.start();
		JiraHost.MAIL.setDefaultSMTPMailServer(new StubSmtpMailServer("127.0.0.1", mail.getSmtp().getPort(), "jira@example.org", "[JIRA]"));
		// A stale value that start must replace.
		appProps.setString(EProperty.MAILER_VERSION, "0.1");

		host.start();

		assertNotNull(caches.getManagedCache(PGP_CACHE));
		assertNotNull(caches.getManagedCache(SMIME_CACHE));
		final Properties plugin = new Properties();
		try (InputStream in = getClass().getResourceAsStream("/gui-plugin.properties")) {
			plugin.load(in);
		}
		assertEquals(plugin.getProperty("plugin.version"), appProps.getString(EProperty.GUI_VERSION));
		assertEquals(plugin.getProperty("plugin.key"), appProps.getString(EProperty.GUI_KEY));
		// The key must not still hold an unresolved ${...} placeholder from the resource file.
		assertFalse(plugin.getProperty("plugin.key").contains("${"));
		// The probe mail went through the host's mail server, marked so the mailer does not deliver it.
		final MimeMessage[] probe = mail.getReceivedMessages();
		assertEquals(1, probe.length);
		assertEquals("true", probe[0].getHeader("X-Do-Not-Send", null));
		assertEquals("jira@example.org", probe[0].getAllRecipients()[0].toString());
		// The old value was cleared; what the mailer library wrote for the probe is kept.
		assertEquals(JiraConstants.PRODUCT_INFORMATION.getVersion(), appProps.getString(EProperty.MAILER_VERSION));

		caches.getCache(PGP_CACHE).put("a@example.org", new byte[] {1});
		host.stop();
		// An entry put after start is gone once the add-on is stopped.
		assertNull(caches.getCache(PGP_CACHE).get("a@example.org"));
	}

	@Test
	void withoutMailServerTheMailerVersionIsCleared() {
		appProps.setString(EProperty.MAILER_VERSION, "0.1");

		host.start();

		// With no default mail server no probe mail is sent, and the old "0.1" is cleared instead
		// of kept.
		assertNull(appProps.getString(EProperty.MAILER_VERSION));
		assertNotNull(caches.getManagedCache(SMIME_CACHE));
	}

	@Test
	void upgradeStepsMoveOldSettingsToTheirNewFormOnce() {
		((ASnotifyAppProperties) appProps).setAsString(EProperty.ENCRYPTION_TYPE_PRIORITY, "PGP_PREFERED");
		// Only the location is set; the upgrade is expected to fill in the type "BKS" for it.
		appProps.setString(EProperty.PUBLIC_KEYSTORE_SMIME_LOCATION, "/keys/public.bks");
		appProps.setBoolean(EProperty.AMBIGUOUS_PROJECT_ENCRYPTION_STATE, true);
		appProps.setUnlimitedString(EProperty.TWEAK_OVERVIEW, "b=Beta;a=Alpha");
		appProps.setBoolean(EProperty.TWEAK_SMIME_OPAQUE_SIGN, true);
		// update runs the steps between the two versions it is given; from 3.0.0 to 4.1.0 all five
		// old settings are expected to change.
		final SnotifyUpdateManager updates = new SnotifyUpdateManager(appProps);

		updates.update("3.0.0", "4.1.0");

		// The stored old name "PGP_PREFERED" must come back as the enum constant PGP_PREFERRED.
		assertEquals(EEncryptionTypePriority.PGP_PREFERRED, appProps.getEnum(EProperty.ENCRYPTION_TYPE_PRIORITY, EEncryptionTypePriority.class));
		assertEquals("BKS", appProps.getString(EProperty.PUBLIC_KEYSTORE_SMIME_TYPE));
		assertTrue(appProps.getBoolean(EProperty.NO_PROJECT_ENCRYPTION_STATE));
		assertTrue(appProps.getBoolean(EProperty.SIGNING_SMIME_OPAQUE));
		// The overview keeps only its keys, sorted: "b=Beta;a=Alpha" becomes "a;b".
		assertEquals("a;b", appProps.getUnlimitedString(EProperty.TWEAK_OVERVIEW));

		// From the version now installed no step runs again.
		appProps.setUnlimitedString(EProperty.TWEAK_OVERVIEW, "c=Gamma");
		appProps.setBoolean(EProperty.SIGNING_SMIME_OPAQUE, false);
		// Settings changed after the first upgrade are left alone by a run starting at 4.1.0.
		updates.update("4.1.0", "4.2.0");
		assertEquals("c=Gamma", appProps.getUnlimitedString(EProperty.TWEAK_OVERVIEW));
		assertFalse(appProps.getBoolean(EProperty.SIGNING_SMIME_OPAQUE));

		// An overview already in key-only form is cleared; the opaque step and the later steps still run.
		appProps.setUnlimitedString(EProperty.TWEAK_OVERVIEW, "a;b");
		((ASnotifyAppProperties) appProps).setAsString(EProperty.ENCRYPTION_TYPE_PRIORITY, "PGP_PREFERED");
		// A run from 3.4.0 still sets SIGNING_SMIME_OPAQUE back to true after the step above left
		// it false, and it renames the priority again.
		new SnotifyUpdateManager(appProps).update("3.4.0", "4.1.0");
		assertTrue(appProps.getBoolean(EProperty.SIGNING_SMIME_OPAQUE));
		assertEquals(EEncryptionTypePriority.PGP_PREFERRED, appProps.getEnum(EProperty.ENCRYPTION_TYPE_PRIORITY, EEncryptionTypePriority.class));
	}

	@Test
	void aCreatedUserGetsTheKeysOfAnEarlierIncomingMail() throws Exception {
		// The add-on must be running when the event is published, since its handling of the event
		// is what this test checks.
		host.start();
		final String email = "new@example.org";
		final X509Certificate cert = TestKeys.smimeCert(email).cert();
		final PGPPublicKeyRing ring = TestKeys.pgpKeyRing(email, "pw".toCharArray()).pub();
		// Cached by the incoming mail handler under these (swapped) names.
		caches.getCache(PGP_CACHE).put(email, cert);
		caches.getCache(SMIME_CACHE).put(email, ring.getEncoded());
		// The user's email equals the cache key used above.
		final StubUser created = JiraHost.USERS.add(new StubUser("new", "New", email));

		JiraHost.EVENTS.publish(new UserCreatedEvent(created));

		final ISnotifyUserProperties userProps = host.getComponent(ISnotifyUserProperties.class);
		final JiraUser user = new JiraUser(created);
		assertArrayEquals(cert.getEncoded(), userProps.getBytes(EProperty.EMAIL_SMIME_CERT, user));
		assertEquals(EKeySource.EMAIL, userProps.getEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, EKeySource.class, user));
		assertArrayEquals(ring.getEncoded(), userProps.getBytes(EProperty.EMAIL_PGP_KEY, user));
		// The stored id is the encryption sub key's, not the master key's.
		assertNotEquals(ring.getPublicKey().getKeyID(), userProps.getLong(EProperty.EMAIL_PGP_KEY_ID, user));
		assertNotNull(ring.getPublicKey(userProps.getLong(EProperty.EMAIL_PGP_KEY_ID, user)));
		assertEquals(EKeySource.EMAIL, userProps.getEnum(EProperty.EMAIL_PGP_KEY_SOURCE, EKeySource.class, user));
		// Taken-over entries are removed from both caches.
		assertNull(caches.getCache(PGP_CACHE).get(email));
		assertNull(caches.getCache(SMIME_CACHE).get(email));

		// In lite mode nothing is taken over.
		appProps.setBoolean(EProperty.LITE_MODE, true);
		caches.getCache(PGP_CACHE).put("lite@example.org", TestKeys.smimeCert("lite@example.org").cert());
		final StubUser lite = JiraHost.USERS.add(new StubUser("lite", "Lite", "lite@example.org"));
		JiraHost.EVENTS.publish(new UserCreatedEvent(lite));
		assertNull(userProps.getBytes(EProperty.EMAIL_SMIME_CERT, new JiraUser(lite)));
		// The cached certificate stays in place.
		assertNotNull(caches.getCache(PGP_CACHE).get("lite@example.org"));
	}
}
