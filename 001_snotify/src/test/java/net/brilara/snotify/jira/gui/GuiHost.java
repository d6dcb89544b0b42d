package net.brilara.snotify.jira.gui;

import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.sal.api.websudo.WebSudoManager;

import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.jira.common.SnotifyAppProperties;
import net.brilara.snotify.jira.common.SnotifyProjectProperties;
import net.brilara.snotify.jira.common.SnotifyUserProperties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.jira.JiraHost;
import stubs.jira.StubUser;
import stubs.jira.StubWeb;

/**
 * The host as the GUI meets it: stand-ins installed, the add-on's message bundle, a logged-in
 * administrator, Spring wiring of the components, requests and the views named in the descriptor.
 */
public final class GuiHost {

	public static final String CONTEXT = "/jira";

	private final AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
	private MockHttpServletRequest request;
	private MockHttpServletResponse response;

	public GuiHost() {
		JiraHost.install();
		JiraHost.reset();
		JiraHost.I18N.setBundleNames("i18n.gui");
		JiraHost.APP_PROPERTIES.setString("jira.baseurl", "http://127.0.0.1" + CONTEXT);
		final StubUser admin = JiraHost.USERS.add(new StubUser("admin", "Admin", "admin@example.org"));
		JiraHost.AUTH.setLoggedInUser(admin);

		spring.registerBean(ApplicationProperties.class, () -> JiraHost.APP_PROPERTIES);
		spring.registerBean(UserPropertyManager.class, () -> JiraHost.USERS);
		spring.registerBean(ProjectPropertyService.class, () -> JiraHost.PROJECTS);
		spring.registerBean(JiraAuthenticationContext.class, () -> JiraHost.AUTH);
		spring.registerBean(WebSudoManager.class, () -> JiraHost.WEB_SUDO);
		spring.register(SnotifyAppProperties.class, SnotifyUserProperties.class, SnotifyProjectProperties.class);
		spring.refresh();
	}

	/** A module (action, panel) created and wired as the host does. */
	public <T> T create(final Class<T> type) {
		return spring.getAutowireCapableBeanFactory().createBean(type);
	}

	public ISnotifyAppProperties appProps() {
		return spring.getBean(ISnotifyAppProperties.class);
	}

	/** Starts a request in a session with web sudo; parameters come in name/value pairs. */
	public MockHttpServletRequest request(final String method, final String... parameters) {
		request = new MockHttpServletRequest(method, CONTEXT + "/secure/admin/Action.jspa");
		request.setContextPath(CONTEXT);
		for (int i = 0; i < parameters.length; i += 2) {
			request.addParameter(parameters[i], parameters[i + 1]);
		}
		StubWeb.grantWebSudo(request);
		response = new MockHttpServletResponse();
		StubWeb.enter(request, response);
		return request;
	}

	public MockHttpServletResponse response() {
		return response;
	}

	/** Renders the view the descriptor names for the action's result, with the action as $action. */
	public static String render(final Object action, final String result) throws Exception {
		final String view = viewOf(action.getClass().getName(), result);
		final VelocityEngine engine = new VelocityEngine();
		engine.setProperty("resource.loaders", "class");
		engine.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
		engine.init();
		final VelocityContext context = new VelocityContext();
		context.put("action", action);
		final StringWriter writer = new StringWriter();
		engine.getTemplate(view).merge(context, writer);
		return writer.toString();
	}

	private static String viewOf(final String actionClass, final String result) throws Exception {
		try (InputStream in = GuiHost.class.getResourceAsStream("/atlassian-plugin.xml")) {
			final NodeList actions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName("action");
			for (int i = 0; i < actions.getLength(); i++) {
				final Element action = (Element) actions.item(i);
				final NodeList views = action.getElementsByTagName("view");
				for (int j = 0; action.getAttribute("name").equals(actionClass) && j < views.getLength(); j++) {
					final Element view = (Element) views.item(j);
					if (view.getAttribute("name").equals(result)) {
						return view.getTextContent().trim();
					}
				}
			}
		}
		throw new IllegalStateException("No view " + result + " for " + actionClass);
	}
}
