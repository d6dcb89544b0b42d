/*
 * Tests the installation guide: with GUI and mailer versions that differ and no mail server set
 * up, the guide shows the state checks that every admin page shows at the top. It has no
 * get-started link, while another admin page links to the guide.
 */
package net.brilara.snotify.jira.gui.webwork;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.jira.gui.GuiHost;

import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.Test;

import stubs.jira.PluginHost;

/**
 * The installation guide, with the state every admin page shows on top.
 */
class InstallationGuideActionTest {

	@AutoClose
	private final PluginHost host = GuiHost.start();

	@Test
	void theGuideShowsTheStateButNoLinkToItself() {
		final ISnotifyAppProperties props = host.getComponent(ISnotifyAppProperties.class);
		// The two versions differ, so the mismatch line shows both numbers.
		props.setString(EProperty.GUI_VERSION, "1.0.0");
		props.setString(EProperty.MAILER_VERSION, "0.9.0");

		final String page = host.render("/secure/admin/SnotifyInstallationGuideAction");
		assertTrue(page.contains("The versions do not match: GUI 1.0.0, mailer library 0.9.0."), page);
		assertTrue(page.contains("No outgoing mail server is configured."), page);
		assertFalse(page.contains("get-started"), page);

		final String other = host.render("/secure/admin/TweakSnotifyAction!input");
		// The tweak page shows the same state block and adds the link to the guide that the guide
		// itself leaves out.
		assertTrue(other.contains("href=\"http://127.0.0.1/jira/secure/admin/SnotifyInstallationGuideAction.jspa\""), other);
	}
}
