package net.brilara.snotify.jira.gui.webwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ASnotifyAppProperties;
import net.brilara.snotify.jira.gui.GuiHost;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import stubs.jira.JiraHost;

/**
 * J5, J6: the administrator manages tweaks and downloads the support file.
 */
class TweakActionTest {

	private final GuiHost host = new GuiHost();
	private final ASnotifyAppProperties props = (ASnotifyAppProperties) host.appProps();

	private TweakSnotifyAction post(final String... parameters) {
		host.request("POST", parameters);
		return host.create(TweakSnotifyAction.class);
	}

	@Test
	void tweaksAreAddedUpdatedListedAndDeleted() throws Exception {
		post("key", "dryRunMailer", "value", "true").doAdd();
		post("key", "skipEncryptionRegex", "value", "^internal").doAdd();
		post("key", "dryRunMailer", "value", "false").doUpdate();
		assertEquals("false", props.getAsString(EProperty.TWEAK_DRY_RUN_MAILER));
		assertEquals("dryRunMailer;skipEncryptionRegex", props.getUnlimitedString(EProperty.TWEAK_OVERVIEW));

		final TweakSnotifyAction delete = post("key", "dryRunMailer");
		delete.doDelete();
		assertTrue(delete.isShowUpdated());
		assertNull(props.getAsString(EProperty.TWEAK_DRY_RUN_MAILER));

		host.request("GET");
		final TweakSnotifyAction input = host.create(TweakSnotifyAction.class);
		assertEquals("input", input.doInput());
		final String page = GuiHost.render(input, "input");
		assertTrue(page.contains("<td>skipEncryptionRegex</td>"), page);
		assertTrue(page.contains("value=\"^internal\""), page);
		assertFalse(page.contains("dryRunMailer"), page);
	}

	@Test
	void anUnknownKeyOrAMissingValueIsRejected() {
		final TweakSnotifyAction unknown = post("key", "<b>noTweak</b>", "value", "1");
		unknown.doAdd();
		assertTrue(unknown.getErrorMessage().contains("aui-message-error"));
		assertTrue(unknown.getErrorMessage().contains("The key &lt;b&gt;noTweak&lt;/b&gt; is not a tweak."),
				unknown.getErrorMessage());
		// The form gets the rejected input back.
		assertEquals("<b>noTweak</b>", unknown.getKey());

		final TweakSnotifyAction noValue = post("key", "dryRunMailer", "value", " ");
		noValue.doAdd();
		assertTrue(noValue.getErrorMessage().contains("Both a key and a value are needed (key: dryRunMailer)."),
				noValue.getErrorMessage());
		assertNull(props.getAsString(EProperty.TWEAK_DRY_RUN_MAILER));
		assertNull(props.getUnlimitedString(EProperty.TWEAK_OVERVIEW));
	}

	@Test
	void theSupportFileListsTheSettingsButNoPassword() throws Exception {
		JiraHost.BUILD.setVersion("10.3.0");
		props.setString(EProperty.PUBLIC_KEYSTORE_SMIME_LOCATION, "/keys/public.p7b");
		props.setPassword(EProperty.PRIVATE_SMIME_KEY_PASSWORD, "secret".toCharArray());
		final String storedPassword = JiraHost.APP_PROPERTIES.getString(EProperty.PRIVATE_SMIME_KEY_PASSWORD.getKey());

		host.request("GET");
		assertNull(host.create(TweakSnotifyAction.class).doSupport());

		final MockHttpServletResponse response = host.response();
		assertEquals("attachment; filename=\"snotify-support.txt\"", response.getHeader("Content-Disposition"));
		final String text = response.getContentAsString();
		assertTrue(text.contains("License: none\n"), text);
		assertTrue(text.contains("Platform: Jira 10.3.0\n"), text);
		assertTrue(text.contains(EProperty.PUBLIC_KEYSTORE_SMIME_LOCATION.getKey() + "=/keys/public.p7b\n"), text);
		assertTrue(text.contains(EProperty.PRIVATE_SMIME_KEY_PASSWORD.getKey() + "=(set)\n"), text);
		assertTrue(text.contains(EProperty.PRIVATE_PGP_KEY_PASSWORD.getKey() + "=(not set)\n"), text);
		assertFalse(text.contains("secret") || text.contains(storedPassword), text);
	}
}
