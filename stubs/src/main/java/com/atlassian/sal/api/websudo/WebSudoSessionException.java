/*
 * Stands in for the host type com.atlassian.sal.api.websudo.WebSudoSessionException so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.sal.api.websudo;

public class WebSudoSessionException extends Exception {

    private static final long serialVersionUID = 1L;

    public WebSudoSessionException(String message) {
        super(message);
    }
}
