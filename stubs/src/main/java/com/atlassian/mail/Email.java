/*
 * Stands in for the host type com.atlassian.mail.Email so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.mail;

import java.util.LinkedHashMap;
import java.util.Map;

/** A mail to send through an SMTP mail server. */
public class Email {

    private final String to;
    private String from;
    private String subject;
    private String body;
    private String mimeType = "text/plain";
    private final Map<String, String> headers = new LinkedHashMap<>();

    public Email(String to) {
        this.to = to;
    }

    public String getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }

    public Email setFrom(String from) {
        this.from = from;
        return this;
    }

    public String getSubject() {
        return subject;
    }

    public Email setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getBody() {
        return body;
    }

    public Email setBody(String body) {
        this.body = body;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Email setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public void addHeader(String headerName, String headerValue) {
        headers.put(headerName, headerValue);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
