/*
 * Stand-in support (no host type): set-up of the web request context of the stand-in host (request, selected project, web sudo).
 */
package stubs.jira;

import java.io.File;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

public final class StubWeb {

    /** Session attribute: key of the project the user works on. */
    public static final String SELECTED_PROJECT_KEY = "stubs.selectedProjectKey";
    /** Session attribute: present while the session is in web-sudo mode. */
    public static final String WEB_SUDO = "stubs.webSudo";
    /** Session attribute the host keeps the XSRF token in. */
    public static final String XSRF_TOKEN = "atlassian.xsrf.token";

    private StubWeb() {
    }

    /** The current thread now serves this request. */
    public static void enter(HttpServletRequest request, HttpServletResponse response) {
        ServletActionContext.register(request, response, null);
    }

    /** The current thread now serves this multipart request (parameters and field name to uploaded file). */
    public static void enterMultipart(HttpServletRequest request, HttpServletResponse response,
            Map<String, String[]> parameters, Map<String, File> files) {
        ServletActionContext.register(request, response, new MultiPartRequestWrapper(parameters, files));
    }

    /** The current thread serves no request any more. */
    public static void leave() {
        ServletActionContext.register(null, null, null);
    }
}
