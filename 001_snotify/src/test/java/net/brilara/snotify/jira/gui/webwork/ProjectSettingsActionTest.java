/*
 * Drives the project settings action of a stub Jira host through HTTP posts and checks both the
 * rendered form and the context of the project summary panel. Each test gets a fresh host from
 * GuiHost.start, which @AutoClose closes afterwards, and a project keyed MAIL is added to the
 * JiraHost project stub. submit puts that key into the session before each post, so the action and
 * the summary panel both work on the same project.
 */
package net.brilara.snotify.jira.gui.webwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.jira.gui.GuiHost;

import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.Test;

import stubs.jira.JiraHost;
import stubs.jira.PluginHost;
import stubs.jira.StubProject;
import stubs.jira.StubWeb;

/**
 * A project administrator switches the encryption of a project; the project summary shows it.
 */
class ProjectSettingsActionTest {

	/**
	 * HTML the form renders for the checkbox only when encryption is on, so its absence after a
	 * post means the stored value is off.
	 */
	private static final String CHECKED = "name=\"encryptionEnabled\" value=\"true\" checked";

	@AutoClose
	private final PluginHost host = GuiHost.start();
	private final ISnotifyAppProperties props = host.getComponent(ISnotifyAppProperties.class);
	private final StubProject project = JiraHost.PROJECTS.add(new StubProject("MAIL", null));

	private String submit(final String... parameters) {
		// This must be set before every post, because the action takes the selected project from
		// the session and not from the request parameters.
		host.getSession().setAttribute(StubWeb.SELECTED_PROJECT_KEY, project.getKey());
		return host.post("/secure/project/SnotifyProjectSettingsAction!submit", parameters);
	}

	private Object summary(final String key) {
		// Builds the panel context with the project under the key the admin page uses and returns
		// one entry, so the assertions see what the summary template would get.
		return host.panelContext("project-summary-panel", Map.of("atl.jira.admin.current.project", project)).get(key);
	}

	@Test
	void encryptionIsSwitchedOnAndOffAndTheSummaryFollows() {
		// Two app settings are set first: project-specific encryption is switched on globally, and
		// a GUI key is given, which the summary then echoes as gui_plugin_key.
		props.setBoolean(EProperty.ENABLE_PROJECT_SPECIFIC_ENCRYPTION, true);
		props.setString(EProperty.GUI_KEY, "gui-key");

		final String on = submit("encryptionEnabled", "true");
		assertTrue(on.contains(CHECKED) && on.contains("The settings were stored."), on);
		assertEquals(Boolean.TRUE, summary("encryption_enabled"));
		assertEquals(Boolean.TRUE, summary("edit_allowed"));
		assertEquals("gui-key", summary("gui_plugin_key"));

		// An unchecked box sends nothing, which switches encryption off.
		assertFalse(submit().contains(CHECKED));
		assertEquals(Boolean.FALSE, summary("encryption_enabled"));
	}

	@Test
	void aValueTheHostDoesNotStoreIsReported() {
		// Neither a logged-in user nor a project lead may write the project's properties.
		JiraHost.AUTH.setLoggedInUser(null);
		// Both off and on are posted, so the failure report shows whatever value is sent.
		final String page = submit();
		assertFalse(page.contains("The settings were stored."), page);
		assertTrue(page.contains("Not stored"), page);
		final String enabled = submit("encryptionEnabled", "true");
		assertFalse(enabled.contains("The settings were stored."), enabled);
		assertTrue(enabled.contains("Not stored"), enabled);
	}
}
