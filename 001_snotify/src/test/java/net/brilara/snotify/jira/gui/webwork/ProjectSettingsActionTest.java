package net.brilara.snotify.jira.gui.webwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.jira.gui.GuiHost;
import net.brilara.snotify.jira.gui.webpanel.ProjectSummaryContextProvider;

import org.junit.jupiter.api.Test;

import stubs.jira.JiraHost;
import stubs.jira.StubProject;
import stubs.jira.StubWeb;

/**
 * J7, J17: a project administrator switches the encryption of a project; the project summary shows it.
 */
class ProjectSettingsActionTest {

	private final GuiHost host = new GuiHost();
	private final ISnotifyAppProperties props = host.appProps();
	private final StubProject project = JiraHost.PROJECTS.add(new StubProject("MAIL", null));

	private SnotifyProjectSettingsAction submit(final String... parameters) {
		StubWeb.selectProject(host.request("POST", parameters), project.getKey());
		final SnotifyProjectSettingsAction action = host.create(SnotifyProjectSettingsAction.class);
		assertEquals("input", action.doSubmit());
		return action;
	}

	private Object summary(final String key) {
		final ProjectSummaryContextProvider provider = host.create(ProjectSummaryContextProvider.class);
		return provider.getContextMap(Map.of("atl.jira.admin.current.project", project)).get(key);
	}

	@Test
	void encryptionIsSwitchedOnAndOffAndTheSummaryFollows() throws Exception {
		props.setBoolean(EProperty.ENABLE_PROJECT_SPECIFIC_ENCRYPTION, true);
		props.setString(EProperty.GUI_KEY, "gui-key");

		final SnotifyProjectSettingsAction on = submit("encryptionEnabled", "true");
		assertTrue(on.isEncryptionEnabled());
		assertTrue(on.isShowUpdated());
		assertEquals(Boolean.TRUE, summary("encryption_enabled"));
		assertEquals(Boolean.TRUE, summary("edit_allowed"));
		assertEquals("gui-key", summary("gui_plugin_key"));
		assertTrue(GuiHost.render(on, "input").contains("name=\"encryptionEnabled\" value=\"true\" checked"));

		// An unchecked box sends nothing, which switches encryption off.
		assertFalse(submit().isEncryptionEnabled());
		assertEquals(Boolean.FALSE, summary("encryption_enabled"));
	}

	@Test
	void aValueTheHostDoesNotStoreIsReported() {
		// Neither a logged-in user nor a project lead may write the project's properties.
		JiraHost.AUTH.setLoggedInUser(null);
		final SnotifyProjectSettingsAction action = submit();
		assertFalse(action.isShowUpdated());
		assertTrue(action.getErrorMessage().contains("Not stored"), action.getErrorMessage());
	}
}
