/*
 * Reads, writes and deletes per-project settings as Jira project entity properties for the shared
 * base class. Each operation first picks an acting user: the logged-in user or, when none is
 * logged in, the project lead. It then calls ProjectPropertyService, and writes and deletes pass
 * through a validate step whose result goes to the matching set or delete call. The errors and
 * warnings of each service result are logged. An invalid result ends in a logged error, and for
 * reads in null, instead of an exception. Missing injected services are fetched lazily from
 * ComponentAccessor and kept in their fields.
 */
package net.brilara.snotify.jira.common;

import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import net.brilara.snotify.atlassian.common.properties.ASnotifyProjectProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class SnotifyProjectProperties extends ASnotifyProjectProperties {

    private static final Logger log = LoggerFactory.getLogger(SnotifyProjectProperties.class);

    @ComponentImport
    private ProjectPropertyService props;
    @ComponentImport
    private JiraAuthenticationContext authContext;

    @Autowired
    public SnotifyProjectProperties(ProjectPropertyService props, JiraAuthenticationContext authContext) {
        this.props = props;
        this.authContext = authContext;
    }

    /**
     * The projectName argument is passed to the service as the project identifier and is also used
     * as the project key when the lead is looked up.
     */
    @Override
    protected String get(String key, String projectName) throws Exception {
        ApplicationUser user = getUser(projectName);
        log.trace("Getting project property \"{}\" for project {} with user {}.", key, projectName, user);
        EntityPropertyService.PropertyResult result = getProps().getProperty(user, projectName, key);
        logResult(result);
        // A valid result without an entity property means the key is unset, giving null. An
        // invalid result, for example a FORBIDDEN one, also gives null after an error is logged.
        if (result.isValid()) {
            EntityProperty prop = result.getEntityProperty().getOrNull();
            if (prop == null) {
                log.trace("Project property \"{}\" for project {} does not exist.", key, projectName);
                return null;
            } else {
                return prop.getValue();
            }
        } else {
            log.error("Could not access project property \"{}\" for project {}.", key, projectName);
            return null;
        }
    }

    @Override
    protected void set(String key, String value, String projectName) throws Exception {
        ApplicationUser user = getUser(projectName);
        log.trace("Setting project property \"{}\" for project {} with user {} to: {}", key, projectName, user, value);
        ProjectPropertyService props = getProps();
        // Value and key are wrapped in a PropertyInput for validation. setProperty then receives
        // the validated result, not the raw input, with the same acting user.
        EntityPropertyService.SetPropertyValidationResult result = props.validateSetProperty(user, projectName,
                new EntityPropertyService.PropertyInput(value, key));
        logResult(result);
        if (result.isValid()) {
            props.setProperty(user, result);
            log.trace("Project property \"{}\" successfully set.", key);
        } else {
            log.error("Project property \"{}\" for project {} could not be set.", key, projectName);
        }
    }

    @Override
    protected void remove(String key, String projectName) throws Exception {
        ApplicationUser user = getUser(projectName);
        log.trace("Removing project property \"{}\" for project {} with user {}.", key, projectName, user);
        ProjectPropertyService props = getProps();
        // Follows the same validate-then-act order as set; an invalid result leaves the property
        // in place and only logs.
        EntityPropertyService.DeletePropertyValidationResult result = props.validateDeleteProperty(user, projectName, key);
        logResult(result);
        if (result.isValid()) {
            props.deleteProperty(user, result);
            log.trace("Project property \"{}\" successfully deleted.", key);
        } else {
            log.error("Project property \"{}\" for project {} could not be deleted.", key, projectName);
        }
    }

    /**
     * Logs each error message and each warning. A FORBIDDEN reason adds a message naming the
     * project lead, since the lead is the fallback acting user.
     */
    private void logResult(ServiceResultImpl result) {
        if (result.getErrorCollection().hasAnyErrors() && log.isErrorEnabled()) {
            for (String error : result.getErrorCollection().getErrorMessages()) {
                log.error(error);
            }
            if (result.getErrorCollection().getReasons().contains(ErrorCollection.Reason.FORBIDDEN)) {
                log.error("There is a problem with the project lead user: You cannot edit the configuration of this project.");
            }
        }
        if (result.getWarningCollection().hasAnyWarnings() && log.isWarnEnabled()) {
            for (String warning : result.getWarningCollection().getWarnings()) {
                log.warn(warning);
            }
        }
    }

    private ProjectPropertyService getProps() {
        if (props == null) {
            log.trace("Injection of ProjectPropertyService failed. Loading manually.");
            props = ComponentAccessor.getComponent(ProjectPropertyService.class);
        }
        return props;
    }

    /**
     * The logged-in user takes precedence, and the project lead is used only when nobody is logged
     * in. The result may be null when neither exists.
     */
    private ApplicationUser getUser(String projectKey) {
        ApplicationUser user = getLoggedInUser();
        if (user == null) {
            user = getProjectLead(projectKey);
        }
        return user;
    }

    /**
     * Falls back to ComponentAccessor when injection left the field null. If that also yields
     * null, the method returns null instead of throwing.
     */
    private ApplicationUser getLoggedInUser() {
        if (authContext == null) {
            log.trace("Injection of JiraAuthenticationContext failed. Loading manually.");
            authContext = ComponentAccessor.getJiraAuthenticationContext();
        }
        return authContext == null ? null : authContext.getLoggedInUser();
    }

    /**
     * An unknown project key, or a project without a lead, gives null after an error is logged;
     * the service calls then receive a null user.
     */
    private ApplicationUser getProjectLead(String projectKey) {
        log.trace("Retrieving project lead for project {}.", projectKey);
        ProjectManager manager = ComponentAccessor.getProjectManager();
        Project project = manager.getProjectByCurrentKey(projectKey);
        if (project == null) {
            log.error("Project {} does not exist.", projectKey);
            return null;
        } else {
            ApplicationUser lead = project.getProjectLead();
            if (lead == null) {
                log.error("Lead for project {} does not exist.", projectKey);
            }
            log.trace("Found project lead: {}", lead);
            return lead;
        }
    }

}
