/*
 * Carries the base URL, GUI key and display switch that icon decorations need. The no-argument
 * constructor reads the Jira base URL from application properties and makes sure it ends in a
 * slash, and reads the GUI key from the application properties.
 */
package net.brilara.snotify.jira.mailer.decorator;

import com.atlassian.jira.component.ComponentAccessor;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.jira.mailer.util.PropertiesUtil;

public class DecoratorData {

    public String baseUrl;
    public String guiKey;
    /**
     * Defaults to false, which hides the icons for missing encryption or signature in
     * MessageDecoratorHelper.
     */
    public boolean displayMissingProtection;
    
    private static final String getJiraBaseUrl() {
        String jiraBaseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        // A null base URL is passed through unchanged.
        if (jiraBaseUrl != null && !jiraBaseUrl.endsWith("/")) {
            jiraBaseUrl += "/";
        }
        return jiraBaseUrl;
    }
    
    public DecoratorData() {
        this(getJiraBaseUrl(), PropertiesUtil.getAppProps().getString(EProperty.GUI_KEY));
    }

    public DecoratorData(String pBaseUrl, String pGuiKey) {
        baseUrl = pBaseUrl;
        guiKey = pGuiKey;
    }

    @Override
    public String toString() {
        return "DecoratorData [baseUrl=" + baseUrl + ", guiKey=" + guiKey + ", displayMissingProtection="
                + displayMissingProtection + "]";
    }
    
}
