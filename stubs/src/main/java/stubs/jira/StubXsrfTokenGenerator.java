/*
 * Stand-in support (no host type): the host's XSRF token source: the token kept in the current request's session.
 */
package stubs.jira;

import java.security.SecureRandom;
import java.util.HexFormat;

import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import webwork.action.ServletActionContext;

/**
 * With a current request the token is the session attribute {@link StubWeb#XSRF_TOKEN}, made on first
 * use; without one it is a token made once for this generator.
 */
public class StubXsrfTokenGenerator implements XsrfTokenGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String ownToken = newToken();

    private static String newToken() {
        byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    @Override
    public String generateToken() {
        HttpServletRequest request = ServletActionContext.getRequest();
        if (request == null) {
            return ownToken;
        }
        HttpSession session = request.getSession(true);
        synchronized (session) {
            Object token = session.getAttribute(StubWeb.XSRF_TOKEN);
            if (token == null) {
                token = newToken();
                session.setAttribute(StubWeb.XSRF_TOKEN, token);
            }
            return token.toString();
        }
    }
}
