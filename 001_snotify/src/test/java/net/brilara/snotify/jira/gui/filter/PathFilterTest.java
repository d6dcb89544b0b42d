/*
 * Checks the servlet filters that guard the plugin's action paths by running one filter over a
 * mock request and reading the outcome from the mock chain and the response. A request that got
 * through is recorded by the chain, so a non-null chain request means it passed. A blocked request
 * leaves the chain empty and the response at status 404. Forwards are judged by the URI the client
 * asked for, taken from the forward attributes. An include is refused by throwing a
 * ServletException rather than by setting a status.
 */
package net.brilara.snotify.jira.gui.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The actions are reached only through their canonical .jspa path.
 */
class PathFilterTest {

	/**
	 * Context path put in front of every request URI; the filters must judge the path that follows
	 * it.
	 */
	private static final String CONTEXT = "/jira";

	private static MockHttpServletRequest request(final String path) {
		// The URI is the context plus the path and the servlet path is the bare path, so both
		// views of the request agree: "/secure/X.jspa" gives the URI "/jira/secure/X.jspa".
		final MockHttpServletRequest request = new MockHttpServletRequest("GET", CONTEXT + path);
		request.setContextPath(CONTEXT);
		request.setServletPath(path);
		return request;
	}

	/** Runs the filter; returns the response, whose status is 404 when blocked. */
	private static MockHttpServletResponse run(final Filter filter, final MockHttpServletRequest request,
			final MockFilterChain chain) throws Exception {
		// A new response for each run, so a 404 a test sees can only come from this one filter
		// call.
		final MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(request, response, chain);
		return response;
	}

	@Test
	void canonicalPathPasses() throws Exception {
		final MockFilterChain chain = new MockFilterChain();
		// Both the admin and the user filter must pass their canonical paths, even with a method
		// suffix after '!'.
		run(new SnotifyAdminPathFilter(), request("/secure/admin/TweakSnotifyAction!support.jspa"), chain);
		assertNotNull(chain.getRequest());

		final MockFilterChain userChain = new MockFilterChain();
		run(new SnotifyUserPathFilter(), request("/secure/EmailSecurityEdit!submitPgp.jspa"), userChain);
		assertNotNull(userChain.getRequest());
	}

	@Test
	void otherActionsPass() throws Exception {
		// The alias must start a path segment: a longer name is another action.
		final MockFilterChain chain = new MockFilterChain();
		// The path only ends with the alias and does not begin a segment with it, so the filter
		// must let it through.
		run(new SnotifyAdminPathFilter(), request("/secure/admin/MyTweakSnotifyAction.jspa"), chain);
		assertNotNull(chain.getRequest());
	}

	@Test
	void aliasOutsideItsDirectoryIsNotFound() throws Exception {
		final MockFilterChain chain = new MockFilterChain();
		final MockHttpServletResponse response =
				run(new SnotifyProjectPathFilter(), request("/secure/admin/SnotifyProjectSettingsAction!submit.jspa"), chain);
		assertEquals(404, response.getStatus());
		assertNull(chain.getRequest());
	}

	@Test
	void forwardFromNonCanonicalPathIsNotFound() throws Exception {
		final MockHttpServletRequest request = request("/secure/admin/SnotifyGlobalSettingsAction!input.jspa");
		// On a forward the servlet path is the target, but the forward attributes keep the URI the
		// client sent. That URI lacks the admin directory, so the filter must refuse it even
		// though the target looks canonical.
		request.setDispatcherType(DispatcherType.FORWARD);
		request.setAttribute(RequestDispatcher.FORWARD_REQUEST_URI, CONTEXT + "/secure/SnotifyGlobalSettingsAction.jspa");
		request.setAttribute(RequestDispatcher.FORWARD_CONTEXT_PATH, CONTEXT);
		final MockFilterChain chain = new MockFilterChain();
		assertEquals(404, run(new SnotifyAdminPathFilter(), request, chain).getStatus());
		assertNull(chain.getRequest());
	}

	@Test
	void includeIsRefused() {
		final MockHttpServletRequest request = request("/secure/views/page.jsp");
		request.setDispatcherType(DispatcherType.INCLUDE);
		// The included path is the alias itself. The expected result is a thrown ServletException,
		// not a 404 status.
		request.setAttribute(RequestDispatcher.INCLUDE_SERVLET_PATH, "/secure/admin/TweakSnotifyAction.jspa");
		request.setAttribute(RequestDispatcher.INCLUDE_REQUEST_URI, CONTEXT + "/secure/admin/TweakSnotifyAction.jspa");
		assertThrows(ServletException.class,
				() -> run(new SnotifyAdminPathFilter(), request, new MockFilterChain()));
	}
}
