package net.brilara.snotify.jira.gui.webpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.user.ApplicationUser;

import java.util.HashMap;
import java.util.Map;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.jira.common.JiraUser;
import net.brilara.snotify.jira.common.SnotifyUserProperties;
import net.brilara.snotify.jira.gui.GuiHost;
import net.brilara.snotify.jira.gui.TestKeys;
import net.brilara.snotify.jira.gui.condition.JsdEmailSettingsLinkCondition;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

import org.junit.jupiter.api.Test;

import stubs.jira.JiraHost;
import stubs.jira.StubUser;
import stubs.jira.StubWeb;

/**
 * J14-J16: the profile panel and the portal profile panel for users with and without keys, and the
 * portal link condition per setting.
 */
class ProfilePanelTest {

	private final GuiHost host = new GuiHost();
	private final ISnotifyAppProperties props = host.appProps();
	private final ISnotifyUserProperties userProps = host.create(SnotifyUserProperties.class);
	private final ApplicationUser admin = JiraHost.AUTH.getLoggedInUser();

	private static Map<String, Object> context(final Object... entries) {
		final Map<String, Object> context = new HashMap<>();
		for (int i = 0; i < entries.length; i += 2) {
			context.put((String) entries[i], entries[i + 1]);
		}
		return context;
	}

	private void storeKeys(final ApplicationUser user) throws Exception {
		final JiraUser u = new JiraUser(user);
		userProps.setBytes(EProperty.EMAIL_SMIME_CERT, TestKeys.smime(user.getEmailAddress()).cert().getEncoded(), u);
		userProps.setEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, EKeySource.EMAIL, u);
		final PGPPublicKeyRing ring = TestKeys.pgp(user.getEmailAddress(), "pw".toCharArray()).pub();
		userProps.setBytes(EProperty.EMAIL_PGP_KEY, ring.getEncoded(), u);
		for (final PGPPublicKey key : ring) {
			if (!key.isMasterKey()) {
				userProps.setLong(EProperty.EMAIL_PGP_KEY_ID, key.getKeyID(), u);
			}
		}
	}

	@Test
	void profilePanelShowsKeysOfTheUserAndWhoMayEdit() throws Exception {
		final EmailSettingsContextProvider panel = host.create(EmailSettingsContextProvider.class);

		Map<String, Object> map = panel.getContextMap(context("profileUser", admin, "currentUser", admin));
		assertNull(map.get("cert"));
		assertEquals("No S/MIME certificate.", map.get("cert_info_html"));
		assertEquals("No PGP key.", map.get("key_info_html"));
		assertEquals(true, map.get("edit_allowed"));
		assertEquals(false, map.get("multiple_users"));

		storeKeys(admin);
		map = panel.getContextMap(context("profileUser", admin, "currentUser", admin));
		final String cert = (String) map.get("cert_info_html");
		assertTrue(cert.startsWith("<dl><dt id=\"type-smime-key\">Type:</dt><dd id=\"type-smime-value\">S/MIME certificate</dd></dl>"), cert);
		assertTrue(cert.contains("Taken from a received e-mail") && cert.contains("admin@example.org"), cert);
		final String key = (String) map.get("key_info_html");
		assertTrue(key.contains("PGP public key") && key.contains("Test &lt;admin@example.org&gt;"), key);

		// Another user on the same address: the owner is warned; a visitor sees the keys but may not edit.
		final StubUser twin = JiraHost.USERS.add(new StubUser("twin", "Twin", "admin@example.org"));
		assertEquals(true, panel.getContextMap(context("profileUser", admin, "currentUser", admin)).get("multiple_users"));
		map = panel.getContextMap(context("profileUser", admin, "currentUser", twin));
		assertEquals(false, map.get("edit_allowed"));
		assertEquals(false, map.get("multiple_users"));
		assertEquals(cert, map.get("cert_info_html"));

		// Lite mode shows only keys the user uploaded; PGP only hides the certificate.
		props.setBoolean(EProperty.LITE_MODE, true);
		assertEquals("No S/MIME certificate.", panel.getContextMap(context("profileUser", admin, "currentUser", admin)).get("cert_info_html"));
		props.setBoolean(EProperty.LITE_MODE, false);
		props.setString(EProperty.ENCRYPTION_TYPE_PRIORITY, "PGP_ONLY");
		assertFalse(panel.getContextMap(context("profileUser", admin, "currentUser", admin)).containsKey("cert_info_html"));

		assertEquals(true, panel.getContextMap(context("currentUser", admin)).get("user_error"));
	}

	@Test
	void portalPanelShowsTheCustomersKeysAsRowsWithTheFormSettings() throws Exception {
		storeKeys(admin);
		props.setBoolean(EProperty.ALLOW_JSD_SMIME_CERTIFICATE_OVERWRITE, true);
		props.setBoolean(EProperty.ALLOW_JSD_PGP_PUBLIC_KEY_OVERWRITE, true);
		props.setString(EProperty.ENCRYPTION_TYPE_PRIORITY, "PGP_PREFERRED");
		final var request = host.request("GET");
		final JsdEmailSettingsContextProvider panel = host.create(JsdEmailSettingsContextProvider.class);

		Map<String, Object> map = panel.getContextMap(context("user", admin));
		assertTrue(((String) map.get("cert_info_html")).startsWith("<tr><th align=\"right\""), (String) map.get("cert_info_html"));
		assertEquals(true, map.get("isChoiceEnabled"));
		assertEquals(true, map.get("isPgpSelected"));
		assertEquals(false, map.get("isSmimeSelected"));
		assertEquals("atl_token", map.get("atlTokeName"));
		assertEquals(request.getSession().getAttribute(StubWeb.XSRF_TOKEN), map.get("xsrfToken"));

		props.setBoolean(EProperty.ALLOW_JSD_PGP_PUBLIC_KEY_OVERWRITE, false);
		map = panel.getContextMap(context("user", admin));
		assertEquals(false, map.get("isChoiceEnabled"));
		assertEquals(true, map.get("isSmimeSelected"));
	}

	@Test
	void portalLinkIsShownWhenCustomersMayUploadAKeyOfAUsableType() {
		final JsdEmailSettingsLinkCondition link = host.create(JsdEmailSettingsLinkCondition.class);
		final Map<String, Object> none = Map.of();
		props.setString(EProperty.ENCRYPTION_TYPE_PRIORITY, "SMIME_ONLY");
		props.setBoolean(EProperty.ALLOW_JSD_PGP_PUBLIC_KEY_OVERWRITE, true);
		assertFalse(link.shouldDisplay(none));
		props.setString(EProperty.ENCRYPTION_TYPE_PRIORITY, "SMIME_PREFERRED");
		assertTrue(link.shouldDisplay(none));
		props.setString(EProperty.ENCRYPTION_TYPE_PRIORITY, "PGP_ONLY");
		assertTrue(link.shouldDisplay(none));
		props.setBoolean(EProperty.ALLOW_JSD_PGP_PUBLIC_KEY_OVERWRITE, false);
		assertFalse(link.shouldDisplay(none));
		props.setBoolean(EProperty.LITE_MODE, true);
		assertTrue(link.shouldDisplay(none));
	}
}
