/*
 * Reads and writes per-project entity properties through the project property service, always
 * acting as the project's lead user. Each call first resolves the lead from the project key. It
 * then asks the service for the value, or validates a set or delete, and writes every error and
 * warning in the service result to the log. A change is only performed when validation passed.
 * Blank values, absent values and failed lookups all read back as null, and setting null deletes
 * the property.
 */
package net.brilara.snotify.jira.mailer;

import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.lang.reflect.Method;

import net.brilara.snotify.atlassian.common.ASnotifyProjectProperties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnotifyProjectProperties extends ASnotifyProjectProperties {
	private static final Logger log = LoggerFactory.getLogger(SnotifyProjectProperties.class);
	
	/**
	 * The service and the manager are looked up once when the instance is built and are reused by
	 * every call.
	 */
	private final ProjectPropertyService props = (ProjectPropertyService)ComponentAccessor.getComponent(ProjectPropertyService.class);
	private final ProjectManager manager = ComponentAccessor.getProjectManager();
	
	
	@Override
	protected String getString(String key, String projectKey) {
		log.trace("Getting project property \"{}\" for project {}.", key, projectKey);
		// If the project or its lead cannot be found this is null, and it is passed on to the
		// service as is.
		final ApplicationUser projectLead = getProjectLead(projectKey);
		
		final EntityPropertyService.PropertyResult result = props.getProperty(projectLead, projectKey, key);
		logResult(result);
		// An invalid result also yields null after logging, so callers cannot tell a failed lookup
		// from a missing property.
		if (result.isValid()) {
			final EntityProperty prop = getProperty(result);
			if (prop == null) {
				log.trace("Project property \"{}\" for project {} does not exist.", key, projectKey);
				return null;
			} else {
				final String val = prop.getValue();
				// Whitespace-only values are treated like a missing property, matching the
				// application and user stores.
				if (StringUtils.isBlank(val)) {
					log.trace("Project property \"{}\" for project {} is considered null.", key, projectKey);
					return null;
				} else {
					log.trace("Project property \"{}\"for project {} is: {}", key, projectKey, val);
					return val;
				}
			}
		} else {
			log.error("Could not access project property \"{}\" for project {}.", key, projectKey);
			return null;
		}
	}
	
	/**
	 * Reaches the property by reflection: it calls getEntityProperty on the result's runtime
	 * class, then getOrNull on whatever object that returns, and casts the outcome. Any failure
	 * along the way, such as a missing method, a null intermediate object or a wrong type, is
	 * logged and gives null.
	 */
	private EntityProperty getProperty(EntityPropertyService.PropertyResult result) {
		try { 
			final Method getEntityPropertyMethod = result.getClass().getMethod("getEntityProperty");
			final Object optObj = getEntityPropertyMethod.invoke(result);
			final Method getOrNullMethod = optObj.getClass().getMethod("getOrNull");
			final Object prop = getOrNullMethod.invoke(optObj);
			return (EntityProperty)prop;
		} catch (Exception e) {
			log.error("Could not get project property. Error message:" + e.getMessage(), e);
			return null;
		}
	}
	
	@Override
	protected void setString(String key, String value, String projectKey) {
		log.trace("Setting project property \"{}\" for project {} to: {}", key, projectKey, value);
		final ApplicationUser projectLead = getProjectLead(projectKey);
		
		// A null value is a delete request rather than a stored value, which matches reads, where
		// missing and blank both mean null.
		if (value == null) {
			final EntityPropertyService.DeletePropertyValidationResult result = props.validateDeleteProperty(projectLead, projectKey, key);
			logResult(result);
			if (result.isValid()) {
				props.deleteProperty(projectLead, result);
				log.trace("Project property \"{}\" successfully deleted.", key);
			} else {
				log.error("Project property \"{}\" for project {} could not be deleted.", key, projectKey);
			}
		} else {
			// PropertyInput takes the value first and the key second.
			final EntityPropertyService.SetPropertyValidationResult result = props.validateSetProperty(projectLead, projectKey, new EntityPropertyService.PropertyInput(value, key));
			logResult(result);
			if (result.isValid()) {
				props.setProperty(projectLead, result);
				log.trace("Project property \"{}\" successfully set.", key);
			} else {
				log.error("Project property \"{}\" for project {} could not be set.", key, projectKey);
			}
		}
	}
	
	/**
	 * Errors are logged only when error logging is enabled. A FORBIDDEN reason adds a hint about
	 * the lead's rights, because every call here acts as that user. Warnings are logged separately
	 * under the warn level.
	 */
	private void logResult(ServiceResultImpl result) {
		if (result.getErrorCollection().hasAnyErrors() && log.isErrorEnabled()) {
			for (String errorMessage : result.getErrorCollection().getErrorMessages()) {
				log.error(errorMessage);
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

	/**
	 * Looks the project up by its current key; an unknown key and a project without a lead both
	 * give null after an error log.
	 */
	private ApplicationUser getProjectLead(String projectKey) {
		log.trace("Retrieving project lead for project {}.", projectKey);
		final Project project = manager.getProjectByCurrentKey(projectKey);
		if (project == null) {
			log.error("Project {} does not exist.", projectKey);
			return null;
		} else {
			final ApplicationUser lead = project.getProjectLead();
			if (lead == null) {
				log.error("Lead for project {} does not exist.", projectKey);
			}
			log.trace("Found project lead: {}", lead);
			return lead;
		}
	}

}
