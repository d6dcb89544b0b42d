package net.brilara.snotify.jira.gui.webwork;

import com.atlassian.jira.web.action.JiraWebActionSupport;

import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.gui.templates.IUpdatedTemplate;
import net.brilara.snotify.jira.common.SnotifyI18n;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Extends the webwork action support to include the S/Notify application properties and internationalization.
 *
 */
public class SnotifyWebAction extends JiraWebActionSupport implements IUpdatedTemplate {
    private static final long serialVersionUID = 1725845202474877661L;

    /**
     * getClass() resolves to the runtime subclass, so each action logs under its own class name.
     */
    private final Logger log = LoggerFactory.getLogger(getClass());

    private ISnotifyAppProperties appProps;
    private ISnotifyI18n i18n;
    private boolean showUpdated;

    /**
     * Gets the logger of the action.
     *
     * @return The logger.
     */
    protected Logger getLog() {
        return log;
    }

    /**
     * Gets the application properties of S/Notify.
     *
     * @return The application properties API.
     */
    public ISnotifyAppProperties getAppProps() {
        return appProps;
    }

    /**
     * Sets the S/Notify application properties.
     *
     * @param appProps
     *            The application properties API.
     */
    @Autowired
    public void setAppProps(ISnotifyAppProperties appProps) {
        // Injected by Spring. It stays null until injection has happened, so getAppProps() returns
        // null before then.
        this.appProps = appProps;
    }

    /**
     * Gets the internationalization.
     *
     * @return The i18n provider.
     */
    public ISnotifyI18n getSnotifyI18n() {
        // The provider is created lazily on first use and bound to this action. Setting it to null
        // makes the next call build a fresh default.
        if (this.i18n == null) {
            this.i18n = new SnotifyI18n(this);
        }
        return i18n;
    }

    /**
     * Sets the internationalization.
     *
     * @param i18n
     *            The i18n provider.
     */
    public void setSnotifyI18n(ISnotifyI18n i18n) {
        this.i18n = i18n;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isShowUpdated() {
        return showUpdated;
    }

    /**
     * Sets whether the updated status is shown.
     *
     * @param showUpdated
     *            The flag whether the updated status is shown.
     */
    public void setShowUpdated(boolean showUpdated) {
        this.showUpdated = showUpdated;
    }

    /**
     * Gets the security token of the action.
     *
     * @return The security token.
     */
    public String getSecurityToken() {
        return getXsrfToken();
    }

    /**
     * Gets the token name of the action.
     *
     * @return The token name.
     */
    public String getTokenName() {
        // Name of the request parameter that carries the token from getSecurityToken(). It must
        // match the parameter name Jira's XSRF check reads.
        return "atl_token";
    }
}
