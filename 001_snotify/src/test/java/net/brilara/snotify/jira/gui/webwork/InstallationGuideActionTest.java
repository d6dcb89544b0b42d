package net.brilara.snotify.jira.gui.webwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.jira.gui.GuiHost;

import org.junit.jupiter.api.Test;

/**
 * J4: the installation guide, with the state every admin page shows on top.
 */
class InstallationGuideActionTest {

	private final GuiHost host = new GuiHost();
	private final ISnotifyAppProperties props = host.appProps();

	@Test
	void theGuideShowsTheStateButNoLinkToItself() throws Exception {
		props.setString(EProperty.GUI_VERSION, "1.0.0");
		props.setString(EProperty.MAILER_VERSION, "0.9.0");
		host.request("GET");

		final SnotifyInstallationGuideAction guide = host.create(SnotifyInstallationGuideAction.class);
		assertEquals("success", guide.doDefault());
		final String page = GuiHost.render(guide, "success");
		assertTrue(page.contains("The versions do not match: GUI 1.0.0, mailer library 0.9.0."), page);
		assertTrue(page.contains("No outgoing mail server is configured."), page);
		assertFalse(page.contains("get-started"), page);

		final String other = GuiHost.render(host.create(TweakSnotifyAction.class), "input");
		assertTrue(other.contains("href=\"http://127.0.0.1/jira/secure/admin/SnotifyInstallationGuideAction.jspa\""), other);
	}
}
