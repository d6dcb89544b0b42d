package net.brilara.snotify.jira.gui.webwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.enums.EEncryptionFailureBehavior;
import net.brilara.snotify.atlassian.common.enums.EEncryptionTypePriority;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.jira.gui.GuiHost;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import stubs.jira.StubWeb;

/**
 * J1: the administrator edits the general settings.
 */
class GlobalSettingsActionTest {

	private final GuiHost host = new GuiHost();
	private final ISnotifyAppProperties props = host.appProps();

	@Test
	void submitStoresTheFormAndTheInputPageShowsIt() throws Exception {
		props.setBoolean(EProperty.SUBJECT_PROTECTION, true);
		host.request("POST", "encryptionTypePriority", "PGP_ONLY", "encryptionFailure", "BLOCK",
				"signingEnabled", "on", "groupName", "plain-mail");
		assertEquals("input", host.create(SnotifyGlobalSettingsAction.class).doSubmit());

		assertEquals(EEncryptionTypePriority.PGP_ONLY,
				props.getEnum(EProperty.ENCRYPTION_TYPE_PRIORITY, EEncryptionTypePriority.class));
		assertEquals(EEncryptionFailureBehavior.BLOCK,
				props.getEnum(EProperty.ENCRYPTION_FAILURE_BEHAVIOR, EEncryptionFailureBehavior.class));
		assertTrue(props.getBoolean(EProperty.SIGNING_ENABLED));
		// A box the form does not send is unchecked.
		assertFalse(props.getBoolean(EProperty.SUBJECT_PROTECTION));
		assertEquals("plain-mail", props.getString(EProperty.WHITELIST_USER_GROUP));

		host.request("GET");
		final SnotifyGlobalSettingsAction input = host.create(SnotifyGlobalSettingsAction.class);
		assertEquals("input", input.doInput());
		final String page = GuiHost.render(input, "input");
		assertTrue(page.contains("<option value=\"PGP_ONLY\" selected=\"selected\">"), page);
		assertTrue(page.contains("name=\"signingEnabled\" value=\"true\" checked=\"checked\""), page);
		assertFalse(page.contains("name=\"subjectReplacement\" value=\"true\" checked"), page);
		assertTrue(page.contains("value=\"plain-mail\""), page);
	}

	@Test
	void anEmptyGroupRemovesTheWhitelist() {
		props.setString(EProperty.WHITELIST_USER_GROUP, "plain-mail");
		host.request("POST", "groupName", "");
		host.create(SnotifyGlobalSettingsAction.class).doSubmit();
		assertNull(props.getString(EProperty.WHITELIST_USER_GROUP));
	}

	@Test
	void withoutWebSudoNothingIsStoredOrShown() {
		final MockHttpServletRequest post = host.request("POST", "signingEnabled", "on");
		post.getSession().removeAttribute(StubWeb.WEB_SUDO);
		host.create(SnotifyGlobalSettingsAction.class).doSubmit();
		assertEquals(403, host.response().getStatus());
		assertFalse(props.getBoolean(EProperty.SIGNING_ENABLED));

		final MockHttpServletRequest get = host.request("GET");
		get.getSession().removeAttribute(StubWeb.WEB_SUDO);
		final SnotifyGlobalSettingsAction input = host.create(SnotifyGlobalSettingsAction.class);
		input.doInput();
		assertTrue(host.response().getRedirectedUrl().contains("WebSudoAuthenticate"));
		assertNull(input.getValueHandler("signingEnabled"));
	}

	@Test
	void aGetOnSubmitOnlyShowsTheSettings() {
		host.request("GET", "signingEnabled", "on");
		final SnotifyGlobalSettingsAction action = host.create(SnotifyGlobalSettingsAction.class);
		assertEquals("input", action.doSubmit());
		assertFalse(props.getBoolean(EProperty.SIGNING_ENABLED));
		assertFalse(action.isShowUpdated());
	}
}
