/*
 * Test helpers that prepare the shared static JiraHost stubs and return a PluginHost built on
 * them, either started or not. resource stands in for the REST module: it builds a small Spring
 * context from three components of the running add-on and creates the requested resource from that
 * context.
 */
package net.brilara.snotify.jira.gui;

import com.atlassian.jira.security.JiraAuthenticationContext;

import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import stubs.jira.JiraHost;
import stubs.jira.PluginHost;
import stubs.jira.StubUser;

/**
 * What the GUI tests add to the host's plugin system ({@link PluginHost}): the host set up with the
 * add-on's message bundle and a logged-in administrator, and the REST module, which PluginHost lacks.
 */
public final class GuiHost {

	private GuiHost() {
	}

	/** A fresh host with the add-on started (close it after the test: {@code @AutoClose}). */
	public static PluginHost start() {
		return host().start();
	}

	/** A fresh host set up, the add-on not started yet. */
	public static PluginHost host() {
		// Every call resets the shared JiraHost state and then sets the bundle, base URL and
		// logged-in admin again, so each host starts from the same settings.
		JiraHost.install();
		JiraHost.reset();
		JiraHost.I18N.setBundleNames("i18n.gui");
		JiraHost.APP_PROPERTIES.setString("jira.baseurl", "http://127.0.0.1" + PluginHost.CONTEXT_PATH);
		JiraHost.AUTH.setLoggedInUser(JiraHost.USERS.add(new StubUser("admin", "Admin", "admin@example.org")));
		return new PluginHost();
	}

	/** A REST resource of the add-on, wired from the running add-on's components as the REST module does. */
	public static <T> T resource(final PluginHost host, final Class<T> type) {
		final AnnotationConfigApplicationContext rest = new AnnotationConfigApplicationContext();
		for (final Class<?> component : new Class<?>[] {JiraAuthenticationContext.class, ISnotifyAppProperties.class,
				ISnotifyUserProperties.class}) {
			// Each component is registered under its interface's name, and only these three can be
			// injected; a resource that needs anything else fails in createBean.
			rest.getBeanFactory().registerSingleton(component.getName(), host.getComponent(component));
		}
		rest.refresh();
		return rest.getAutowireCapableBeanFactory().createBean(type);
	}
}
