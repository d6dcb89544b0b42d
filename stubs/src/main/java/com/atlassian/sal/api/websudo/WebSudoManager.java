/*
 * Stands in for the host type com.atlassian.sal.api.websudo.WebSudoManager so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.sal.api.websudo;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface WebSudoManager {

    /** Throws unless the request's session is in web-sudo (administrator re-authenticated) mode. */
    void willExecuteWebSudoRequest(HttpServletRequest request) throws WebSudoSessionException;

    /** Answers the request with the re-authentication redirect unless the session is in web-sudo mode. */
    void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response);
}
