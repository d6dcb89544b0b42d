/*
 * Exercises the tweak admin action through posts to its add, update, delete, input and support
 * commands, then reads the stored values back through the app properties. A key is accepted only
 * if it is a known tweak. Each stored tweak gets its own property, and its key is also listed in
 * an overview property that the input page and the support file show. The support command renders
 * a text download whose settings lines mask passwords.
 */
package net.brilara.snotify.jira.gui.webwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ASnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.jira.gui.GuiHost;

import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import stubs.jira.JiraHost;
import stubs.jira.PluginHost;

/**
 * The administrator manages tweaks and downloads the support file.
 */
class TweakActionTest {

	private static final String ACTION = "/secure/admin/TweakSnotifyAction!";

	@AutoClose
	private final PluginHost host = GuiHost.start();
	/**
	 * The tests read values through getAsString and getUnlimitedString, which they call on the
	 * ASnotifyAppProperties type, hence the cast.
	 */
	private final ASnotifyAppProperties props = (ASnotifyAppProperties) host.getComponent(ISnotifyAppProperties.class);

	@Test
	void tweaksAreAddedUpdatedListedAndDeleted() {
		host.post(ACTION + "add", "key", "dryRunMailer", "value", "true");
		host.post(ACTION + "add", "key", "skipEncryptionRegex", "value", "^internal");
		host.post(ACTION + "update", "key", "dryRunMailer", "value", "false");
		assertEquals("false", props.getAsString(EProperty.TWEAK_DRY_RUN_MAILER));
		// The overview joins the keys with a semicolon in the order they were added; updating an
		// existing tweak does not list it twice.
		assertEquals("dryRunMailer;skipEncryptionRegex", props.getUnlimitedString(EProperty.TWEAK_OVERVIEW));

		assertTrue(host.post(ACTION + "delete", "key", "dryRunMailer").contains("The settings were stored."));
		// Delete removes the value, and as the input page shows, also removes the key from the
		// list.
		assertNull(props.getAsString(EProperty.TWEAK_DRY_RUN_MAILER));

		final String page = host.render(ACTION + "input");
		assertTrue(page.contains("<td>skipEncryptionRegex</td>"), page);
		assertTrue(page.contains("value=\"^internal\""), page);
		assertFalse(page.contains("dryRunMailer"), page);
	}

	@Test
	void anUnknownKeyOrAMissingValueIsRejected() {
		// The unknown key is rejected and echoed back HTML-escaped, so any markup in it is shown
		// as text.
		final String unknown = host.post(ACTION + "add", "key", "<b>noTweak</b>", "value", "1");
		assertTrue(unknown.contains("aui-message-error"), unknown);
		assertTrue(unknown.contains("The key &lt;b&gt;noTweak&lt;/b&gt; is not a tweak."), unknown);

		// A value made only of a space counts as missing.
		final String noValue = host.post(ACTION + "add", "key", "dryRunMailer", "value", " ");
		assertTrue(noValue.contains("Both a key and a value are needed (key: dryRunMailer)."), noValue);
		// The form gets the rejected input back.
		assertTrue(noValue.contains("id=\"key\" name=\"key\" value=\"dryRunMailer\""), noValue);
		// When the input is rejected, neither the value nor the overview is written.
		assertNull(props.getAsString(EProperty.TWEAK_DRY_RUN_MAILER));
		assertNull(props.getUnlimitedString(EProperty.TWEAK_OVERVIEW));
	}

	@Test
	void theSupportFileListsTheSettingsButNoPassword() throws Exception {
		JiraHost.BUILD.setVersion("10.3.0");
		props.setString(EProperty.PUBLIC_KEYSTORE_SMIME_LOCATION, "/keys/public.p7b");
		props.setPassword(EProperty.PRIVATE_SMIME_KEY_PASSWORD, "secret".toCharArray());
		props.setBoolean(EProperty.ALLOW_PASSWORD_RESET_MAIL, true);
		props.setUnlimitedString(EProperty.TWEAK_OVERVIEW, "tweak.dryRunMailer");
		// The raw stored form of the password, read straight from the host's app properties under
		// the property key, so the last check also covers that stored form.
		final String storedPassword = JiraHost.APP_PROPERTIES.getString(EProperty.PRIVATE_SMIME_KEY_PASSWORD.getKey());

		final String text = host.render(ACTION + "support");
		final MockHttpServletResponse response = host.getLastResponse();
		assertEquals("attachment; filename=\"snotify-support.txt\"", response.getHeader("Content-Disposition"));
		assertTrue(text.contains("License: none\n"), text);
		assertTrue(text.contains("Platform: Jira 10.3.0\n"), text);
		assertTrue(text.contains(EProperty.PUBLIC_KEYSTORE_SMIME_LOCATION.getKey() + "=/keys/public.p7b\n"), text);
		// Passwords appear only as (set) or (not set), while other settings show their values.
		assertTrue(text.contains(EProperty.PRIVATE_SMIME_KEY_PASSWORD.getKey() + "=(set)\n"), text);
		assertTrue(text.contains(EProperty.ALLOW_PASSWORD_RESET_MAIL.getKey() + "=true\n"), text);
		assertTrue(text.contains(EProperty.TWEAK_OVERVIEW.getKey() + "=tweak.dryRunMailer\n"), text);
		assertTrue(text.contains(EProperty.PRIVATE_PGP_KEY_PASSWORD.getKey() + "=(not set)\n"), text);
		assertFalse(text.contains("secret") || text.contains(storedPassword), text);
	}
}
