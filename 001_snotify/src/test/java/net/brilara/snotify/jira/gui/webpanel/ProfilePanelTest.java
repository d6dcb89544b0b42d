/*
 * Tests the two profile web panels of a host started for each test. The profile panel takes a
 * profileUser and a currentUser in its context, and the portal profile panel takes a user. Each
 * test stores a certificate and a PGP key ring for a user. It then reads either the context map
 * the panel builds or the HTML it renders. Between reads it changes lite mode, the encryption type
 * priority and the overwrite flags. The portal panel renders as an empty string when its condition
 * refuses, so that string tests the condition.
 */
package net.brilara.snotify.jira.gui.webpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.user.ApplicationUser;

import java.util.HashMap;
import java.util.Map;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.jira.common.JiraUser;
import net.brilara.snotify.jira.gui.GuiHost;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.Test;

import stubs.jira.JiraHost;
import stubs.jira.PluginHost;
import stubs.jira.StubUser;
import stubs.jira.StubWeb;

/**
 * The profile panel and the portal profile panel for users with and without keys, and the
 * portal link condition per setting.
 */
class ProfilePanelTest {

	@AutoClose
	private final PluginHost host = GuiHost.start();
	private final ISnotifyAppProperties props = host.getComponent(ISnotifyAppProperties.class);
	private final ISnotifyUserProperties userProps = host.getComponent(ISnotifyUserProperties.class);
	/**
	 * The logged-in administrator, who owns the profile in most of the checks.
	 */
	private final ApplicationUser admin = JiraHost.AUTH.getLoggedInUser();

	private static Map<String, Object> context(final Object... entries) {
		// Reads the arguments as alternating key and value, so it needs an even count: ("user",
		// admin) gives one entry, user mapped to admin.
		final Map<String, Object> context = new HashMap<>();
		for (int i = 0; i < entries.length; i += 2) {
			context.put((String) entries[i], entries[i + 1]);
		}
		return context;
	}

	private void storeKeys(final ApplicationUser user) throws Exception {
		final JiraUser u = new JiraUser(user);
		// Marks the certificate's source as EMAIL; lite mode later hides it because of this
		// source.
		userProps.setBytes(EProperty.EMAIL_SMIME_CERT, TestKeys.smimeCert(user.getEmailAddress()).cert().getEncoded(), u);
		userProps.setEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, EKeySource.EMAIL, u);
		final PGPPublicKeyRing ring = TestKeys.pgpKeyRing(user.getEmailAddress(), "pw".toCharArray()).pub();
		userProps.setBytes(EProperty.EMAIL_PGP_KEY, ring.getEncoded(), u);
		// Stores the id of each key that is not the master key, so the last such key's id is the
		// one left in the property.
		for (final PGPPublicKey key : ring) {
			if (!key.isMasterKey()) {
				userProps.setLong(EProperty.EMAIL_PGP_KEY_ID, key.getKeyID(), u);
			}
		}
	}

	private Map<String, Object> profile(final Map<String, Object> context) {
		return host.panelContext("profile-panel", context);
	}

	/** The portal panel as the host shows it (empty when its condition, the portal link's, says no). */
	private String portalPanel() {
		return host.renderPanel("portal-profile-panel", Map.of());
	}

	@Test
	void profilePanelShowsKeysOfTheUserAndWhoMayEdit() throws Exception {
		// With nothing stored, both the context and the rendered page report no certificate and no
		// key, and the owner viewing their own profile may edit.
		Map<String, Object> map = profile(context("profileUser", admin, "currentUser", admin));
		final String empty = host.renderPanel("profile-panel", context("profileUser", admin, "currentUser", admin));
		assertTrue(empty.contains("<p>No S/MIME certificate.</p>") && empty.contains("<p>No PGP key.</p>"), empty);
		assertNull(map.get("cert"));
		assertEquals("No S/MIME certificate.", map.get("cert_info_html"));
		assertEquals("No PGP key.", map.get("key_info_html"));
		assertEquals(true, map.get("edit_allowed"));
		assertEquals(false, map.get("multiple_users"));

		storeKeys(admin);
		map = profile(context("profileUser", admin, "currentUser", admin));
		final String cert = (String) map.get("cert_info_html");
		// With keys stored, the text becomes HTML fragments: the certificate shows its source and
		// the owner's address, and the PGP user id is HTML-escaped.
		assertTrue(cert.startsWith("<dl><dt id=\"type-smime-key\">Type:</dt><dd id=\"type-smime-value\">S/MIME certificate</dd></dl>"), cert);
		assertTrue(cert.contains("Taken from a received e-mail") && cert.contains("admin@example.org"), cert);
		final String key = (String) map.get("key_info_html");
		assertTrue(key.contains("PGP public key") && key.contains("Test &lt;admin@example.org&gt;"), key);

		// Another user on the same address: the owner is warned; a visitor sees the keys but may not edit.
		final StubUser twin = JiraHost.USERS.add(new StubUser("twin", "Twin", "admin@example.org"));
		assertEquals(true, profile(context("profileUser", admin, "currentUser", admin)).get("multiple_users"));
		map = profile(context("profileUser", admin, "currentUser", twin));
		assertEquals(false, map.get("edit_allowed"));
		assertEquals(false, map.get("multiple_users"));
		assertEquals(cert, map.get("cert_info_html"));

		// Lite mode shows only keys the user uploaded; PGP only hides the certificate.
		props.setBoolean(EProperty.LITE_MODE, true);
		// The stored certificate has source EMAIL, so in lite mode the panel falls back to the
		// text for no certificate.
		assertEquals("No S/MIME certificate.", profile(context("profileUser", admin, "currentUser", admin)).get("cert_info_html"));
		props.setBoolean(EProperty.LITE_MODE, false);
		props.setString(EProperty.ENCRYPTION_TYPE_PRIORITY, "PGP_ONLY");
		// PGP_ONLY removes the certificate entry from the context, so the rendered page contains
		// no S/MIME text at all.
		assertFalse(profile(context("profileUser", admin, "currentUser", admin)).containsKey("cert_info_html"));
		final String shown = host.renderPanel("profile-panel", context("profileUser", admin, "currentUser", admin));
		assertTrue(!shown.contains("S/MIME") && shown.contains("PGP public key"), shown);

		// Without a profileUser in the context, the panel sets user_error.
		assertEquals(true, profile(context("currentUser", admin)).get("user_error"));
	}

	@Test
	void portalPanelShowsTheCustomersKeysAsRowsWithTheFormSettings() throws Exception {
		storeKeys(admin);
		props.setBoolean(EProperty.ALLOW_JSD_SMIME_CERTIFICATE_OVERWRITE, true);
		props.setBoolean(EProperty.ALLOW_JSD_PGP_PUBLIC_KEY_OVERWRITE, true);
		props.setString(EProperty.ENCRYPTION_TYPE_PRIORITY, "PGP_PREFERRED");
		Map<String, Object> map = host.panelContext("portal-profile-panel", context("user", admin));
		// The portal panel builds its certificate info as table rows. Because both portal flags
		// are on there is a choice of type, and PGP_PREFERRED selects PGP.
		assertTrue(((String) map.get("cert_info_html")).startsWith("<tr><th align=\"right\""), (String) map.get("cert_info_html"));
		assertEquals(true, map.get("isChoiceEnabled"));
		assertEquals(true, map.get("isPgpSelected"));
		assertEquals(false, map.get("isSmimeSelected"));
		assertEquals("atl_token", map.get("atlTokeName"));
		// The token in the panel context must be the one stored in the session, because the REST
		// resources check against it.
		assertEquals(host.getSession().getAttribute(StubWeb.XSRF_TOKEN), map.get("xsrfToken"));

		// The portal's own flags give the customer the upload buttons, whatever the profile's flags say.
		props.setBoolean(EProperty.ALLOW_SMIME_CERTIFICATE_OVERWRITE, false);
		props.setBoolean(EProperty.ALLOW_PGP_PUBLIC_KEY_OVERWRITE, false);
		// With the profile flags turned off, the rendered portal page still holds both upload
		// buttons.
		final String shown = host.renderPanel("portal-profile-panel", context("user", admin));
		assertTrue(shown.contains("'uploadSmimeCert'") && shown.contains("'uploadPgpKey'"), shown);

		props.setBoolean(EProperty.ALLOW_JSD_PGP_PUBLIC_KEY_OVERWRITE, false);
		// With the portal PGP flag off, S/MIME is the only type left, so there is no choice and
		// S/MIME is selected even though the priority prefers PGP.
		map = host.panelContext("portal-profile-panel", context("user", admin));
		assertEquals(false, map.get("isChoiceEnabled"));
		assertEquals(true, map.get("isSmimeSelected"));
	}

	@Test
	void portalLinkIsShownWhenCustomersMayUploadAKeyOfAUsableType() {
		// Only PGP uploads are allowed while the priority allows only S/MIME, so no usable type
		// remains and the panel is empty.
		props.setString(EProperty.ENCRYPTION_TYPE_PRIORITY, "SMIME_ONLY");
		props.setBoolean(EProperty.ALLOW_JSD_PGP_PUBLIC_KEY_OVERWRITE, true);
		assertEquals("", portalPanel());
		props.setString(EProperty.ENCRYPTION_TYPE_PRIORITY, "SMIME_PREFERRED");
		// SMIME_PREFERRED still allows PGP, so the PGP upload makes the link appear; PGP_ONLY
		// keeps it.
		assertNotEquals("", portalPanel());
		props.setString(EProperty.ENCRYPTION_TYPE_PRIORITY, "PGP_ONLY");
		assertNotEquals("", portalPanel());
		props.setBoolean(EProperty.ALLOW_JSD_PGP_PUBLIC_KEY_OVERWRITE, false);
		// With the portal PGP flag off and no S/MIME flag set, no upload type is left and the
		// panel is empty again.
		assertEquals("", portalPanel());
		props.setBoolean(EProperty.LITE_MODE, true);
		// Lite mode alone brings the panel back, just as it allowed the PGP upload in the REST
		// test.
		assertNotEquals("", portalPanel());
	}
}
