/*
 * Stands in for the host type com.atlassian.jira.web.action.JiraWebActionSupport so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.jira.web.action;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import stubs.jira.StubWeb;
import webwork.action.ServletActionContext;

/**
 * Base of web actions. Request and response come from {@link ServletActionContext}, the user from the
 * registered authentication context, texts from the registered i18n factory for that user.
 */
public class JiraWebActionSupport implements I18nHelper {

    public static final String INPUT = "input";
    public static final String SUCCESS = "success";

    public ApplicationUser getLoggedInUser() {
        JiraAuthenticationContext context = ComponentAccessor.getJiraAuthenticationContext();
        return context == null ? null : context.getLoggedInUser();
    }

    public HttpServletRequest getHttpRequest() {
        return ServletActionContext.getRequest();
    }

    public HttpServletResponse getHttpResponse() {
        return ServletActionContext.getResponse();
    }

    /** Redirects the current response (if any) to the URL; the result then renders no view. */
    public String getRedirect(String url) {
        // This stub sends the given URL as it stands, and with no response in the action context
        // it sends nothing yet still returns "none"; the host class redirects first to a return
        // URL the action carries, when one is set.
        HttpServletResponse response = getHttpResponse();
        if (response != null) {
            try {
                response.sendRedirect(url);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return "none";
    }

    public String getXsrfToken() {
        XsrfTokenGenerator generator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);
        return generator == null ? null : generator.generateToken();
    }

    public ApplicationProperties getApplicationProperties() {
        return ComponentAccessor.getApplicationProperties();
    }

    /** The project whose key the session holds ({@link StubWeb#SELECTED_PROJECT_KEY}); null when none is selected or it does not exist. */
    public Project getSelectedProject() {
        HttpServletRequest request = getHttpRequest();
        HttpSession session = request == null ? null : request.getSession(false);
        Object key = session == null ? null : session.getAttribute(StubWeb.SELECTED_PROJECT_KEY);
        return key == null ? null : ComponentAccessor.getProjectManager().getProjectByCurrentKey(key.toString());
    }

    private I18nHelper i18n() {
        return ComponentAccessor.getI18nHelperFactory().getInstance(getLoggedInUser());
    }

    @Override
    public Locale getLocale() {
        return i18n().getLocale();
    }

    @Override
    public String getText(String key) {
        return i18n().getText(key);
    }

    @Override
    public String getText(String key, Object parameters) {
        return i18n().getText(key, parameters);
    }

    @Override
    public String getText(String key, String value1, String value2) {
        return i18n().getText(key, value1, value2);
    }
}
