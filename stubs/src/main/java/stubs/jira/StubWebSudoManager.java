/*
 * Stand-in support (no host type): the host's web-sudo guard: the session mark StubWeb.WEB_SUDO (PluginHost sets it for its session).
 */
package stubs.jira;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

public class StubWebSudoManager implements WebSudoManager {

    /** Path of the re-authentication page the protection redirects to, below the context path. */
    public static final String AUTHENTICATE_PATH = "/secure/admin/WebSudoAuthenticate!default.jspa";

    private static boolean hasWebSudo(HttpServletRequest request) {
        HttpSession session = request == null ? null : request.getSession(false);
        // Only the mark's presence counts, so web-sudo mode never lapses here, whereas the host's
        // web-sudo session expires after a time without admin activity.
        return session != null && session.getAttribute(StubWeb.WEB_SUDO) != null;
    }

    @Override
    public void willExecuteWebSudoRequest(HttpServletRequest request) throws WebSudoSessionException {
        if (!hasWebSudo(request)) {
            throw new WebSudoSessionException("The session is not in web-sudo mode.");
        }
    }

    @Override
    public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
        if (hasWebSudo(request)) {
            return;
        }
        String destination = request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
        try {
            response.sendRedirect(request.getContextPath() + AUTHENTICATE_PATH + "?webSudoDestination="
                    + URLEncoder.encode(destination, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
