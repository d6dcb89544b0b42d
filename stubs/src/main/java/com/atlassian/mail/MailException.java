/*
 * Stands in for the host type com.atlassian.mail.MailException so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.mail;

public class MailException extends Exception {

    private static final long serialVersionUID = 1L;

    public MailException(String message, Throwable cause) {
        super(message, cause);
    }
}
