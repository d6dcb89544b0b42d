/*
 * Tests the general settings action through the host's request handling. A POST to the submit
 * command stores the form in the application properties, and the input command renders the stored
 * values back into the form. The last two tests cover the guards around submit: a session without
 * web sudo gets 403 and a GET gets 405, and nothing is stored in either case.
 */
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

import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.Test;

import stubs.jira.PluginHost;
import stubs.jira.StubWeb;

/**
 * The administrator edits the general settings.
 */
class GlobalSettingsActionTest {

	/**
	 * Two commands of one action: submit stores the form and input shows it.
	 */
	private static final String SUBMIT = "/secure/admin/SnotifyGlobalSettingsAction!submit";
	private static final String INPUT = "/secure/admin/SnotifyGlobalSettingsAction!input";

	@AutoClose
	private final PluginHost host = GuiHost.start();
	private final ISnotifyAppProperties props = host.getComponent(ISnotifyAppProperties.class);

	@Test
	void submitStoresTheFormAndTheInputPageShowsIt() {
		// Set to true before the POST so the test can show that a form without this box turns it
		// off.
		props.setBoolean(EProperty.SUBJECT_PROTECTION, true);
		assertTrue(host.post(SUBMIT, "encryptionTypePriority", "PGP_ONLY", "encryptionFailure", "BLOCK",
				"signingEnabled", "on", "groupName", "plain-mail").contains("The settings were stored."));

		assertEquals(EEncryptionTypePriority.PGP_ONLY,
				props.getEnum(EProperty.ENCRYPTION_TYPE_PRIORITY, EEncryptionTypePriority.class));
		assertEquals(EEncryptionFailureBehavior.BLOCK,
				props.getEnum(EProperty.ENCRYPTION_FAILURE_BEHAVIOR, EEncryptionFailureBehavior.class));
		assertTrue(props.getBoolean(EProperty.SIGNING_ENABLED));
		// A box the form does not send is unchecked.
		assertFalse(props.getBoolean(EProperty.SUBJECT_PROTECTION));
		assertEquals("plain-mail", props.getString(EProperty.WHITELIST_USER_GROUP));

		// The input page shown after the POST marks the stored values as selected or checked and
		// no longer shows the stored message.
		final String page = host.render(INPUT);
		assertTrue(page.contains("<option value=\"PGP_ONLY\" selected=\"selected\">"), page);
		assertTrue(page.contains("name=\"signingEnabled\" value=\"true\" checked=\"checked\""), page);
		assertFalse(page.contains("name=\"subjectReplacement\" value=\"true\" checked"), page);
		assertTrue(page.contains("value=\"plain-mail\""), page);
		assertFalse(page.contains("The settings were stored."), page);
	}

	@Test
	void anEmptyGroupRemovesTheWhitelist() {
		props.setString(EProperty.WHITELIST_USER_GROUP, "plain-mail");
		// An empty group name removes the property rather than storing an empty string, so reading
		// it gives null.
		host.post(SUBMIT, "groupName", "");
		assertNull(props.getString(EProperty.WHITELIST_USER_GROUP));
	}

	@Test
	void withoutWebSudoNothingIsStoredOrShown() {
		// Removing the web sudo mark from the session makes the administrator unconfirmed for this
		// request.
		host.getSession().removeAttribute(StubWeb.WEB_SUDO);
		host.post(SUBMIT, "signingEnabled", "on");
		assertEquals(403, host.getLastResponse().getStatus());
		assertFalse(props.getBoolean(EProperty.SIGNING_ENABLED));

		// No settings page: the host sends the administrator to confirm the password.
		assertTrue(host.render(INPUT).contains("WebSudoAuthenticate"));
	}

	@Test
	void aGetOnSubmitStoresNothing() {
		// render sends a GET, and the submit command refuses it with 405 even when form values are
		// present.
		host.render(SUBMIT, "signingEnabled", "on");
		assertEquals(405, host.getLastResponse().getStatus());
		assertFalse(props.getBoolean(EProperty.SIGNING_ENABLED));
	}
}
