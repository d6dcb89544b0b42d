/*
 * Reads and writes plugin settings as Jira project entity properties, acting as the currently
 * logged-in user. Each operation goes through ProjectPropertyService. A read fetches a
 * PropertyResult and unwraps its entity property by reflection. A write validates first and then
 * applies the validated result, with a null value meaning deletion. Every service result goes
 * through logResult, and validation failures end in a logged error rather than an exception. The
 * service and the authentication context are both field-injected, with ComponentAccessor lookups
 * as a fallback.
 */
package net.brilara.snotify.jira.gui;

import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.lang.reflect.Method;

import javax.inject.Inject;

import net.brilara.snotify.atlassian.common.ASnotifyProjectProperties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
public class SnotifyProjectProperties extends ASnotifyProjectProperties {
	private static final Logger log = LoggerFactory.getLogger(SnotifyProjectProperties.class);

	@Inject
	@ComponentImport
	private ProjectPropertyService props;

	@Inject
	@ComponentImport
	private JiraAuthenticationContext authContext;

	@Override
	protected String getString(String key, String projectName) {
		// The service checks access for this user, and the validity of the result depends on it.
		final ApplicationUser user = this.getUser();
		log.trace("Getting project property \"{}\" for project {} with user {}.", key, projectName, user);
		final EntityPropertyService.PropertyResult result = this.getProps().getProperty(user, projectName, key);
		// Errors and warnings are logged before validity is checked, so the reasons appear even
		// when the read falls through to null.
		this.logResult(result);

		// An invalid result falls through to the error log and null, so a caller gets null both
		// for a missing property and for one it could not read.
		if (result.isValid()) {
			final EntityProperty prop = this.getProperty(result);
			// A valid result with no property means the key is not set for this project.
			if (prop == null) {
				log.trace("Project property \"{}\" for project {} does not exist.", key, projectName);
				return null;
			}
			final String value = prop.getValue();
			// A blank stored value reads as null, matching the application and user property
			// classes.
			if (StringUtils.isBlank(value)) {
				log.trace("Project property \"{}\" for project {} is considered null.", key, projectName);
				return null;
			}

			log.trace("Project property \"{}\"for project {} is: {}", key, projectName, value);
			return value;
		}

		log.error("Could not access project property \"{}\" for project {}.", key, projectName);
		return null;
	}

	/**
	 * Calls getEntityProperty on the runtime class of the result, then getOrNull on the returned
	 * object, and casts the outcome. Any failure is caught, including a missing method, a null
	 * option or a wrong type, and null is returned. getString then reports null as a property that
	 * does not exist.
	 */
	private EntityProperty getProperty(EntityPropertyService.PropertyResult result) {
		try {
			final Method method = result.getClass().getMethod("getEntityProperty");
			final Object option = method.invoke(result);
			final Method method2 = option.getClass().getMethod("getOrNull");
			final Object prop = method2.invoke(option);
			return (EntityProperty) prop;
		} catch (Exception e) {
			log.error("Could not get project property. Error message:" + e.getMessage(), e);
			return null;
		}
	}

	@Override
	protected void setString(String key, String value, String projectName) {
		final ApplicationUser user = this.getUser();
		log.trace("Setting project property \"{}\" for project {} with user {} to: {}", key, projectName, user, value);
		final ProjectPropertyService props = this.getProps();

		// Deleting and setting both follow the same two steps: validate, then pass the validation
		// result to deleteProperty or setProperty, and only when it is valid.
		if (value == null) {
			final EntityPropertyService.DeletePropertyValidationResult result = props.validateDeleteProperty(user,
					projectName, key);
			this.logResult(result);

			if (result.isValid()) {
				props.deleteProperty(user, result);
				log.trace("Project property \"{}\" successfully deleted.", key);
			} else {
				log.error("Project property \"{}\" for project {} could not be deleted.", key, projectName);
			}
		} else {
			final EntityPropertyService.SetPropertyValidationResult result = props.validateSetProperty(user, projectName,
					new EntityPropertyService.PropertyInput(value, key));
			this.logResult(result);

			if (result.isValid()) {
				props.setProperty(user, result);
				log.trace("Project property \"{}\" successfully set.", key);
			} else {
				log.error("Project property \"{}\" for project {} could not be set.", key, projectName);
			}
		}
	}

	/**
	 * All three result types used here are passed in as ServiceResultImpl. Errors are logged only
	 * when the error level is enabled. A FORBIDDEN reason adds a hint about the project lead.
	 * Warnings are checked separately from errors.
	 */
	private void logResult(ServiceResultImpl result) {
		if (result.getErrorCollection().hasAnyErrors() && log.isErrorEnabled()) {
			for (String error : result.getErrorCollection().getErrorMessages()) {
				log.error(error);
			}
			if (result.getErrorCollection().getReasons().contains(ErrorCollection.Reason.FORBIDDEN)) {
				log.error(
						"There is a problem with the project lead user: You cannot edit the configuration of this project.");
			}
		}
		if (result.getWarningCollection().hasAnyWarnings() && log.isWarnEnabled()) {
			for (String warning : result.getWarningCollection().getWarnings()) {
				log.warn(warning);
			}
		}
	}

	private ProjectPropertyService getProps() {
		if (this.props == null) {
			log.trace("Injection of ProjectPropertyService failed. Loading manually.");
			// The service is looked up through ComponentAccessor when injection left the field
			// empty, and kept for later calls.
			this.props = ComponentAccessor.getComponent(ProjectPropertyService.class);
		}

		return this.props;
	}

	private ApplicationUser getUser() {
		if (this.authContext == null) {
			log.trace("Injection of JiraAuthenticationContext failed. Loading manually.");
			this.authContext = ComponentAccessor.getJiraAuthenticationContext();
		}

		// The context is cached, but the logged-in user is fetched on every call rather than
		// stored.
		return this.authContext.getLoggedInUser();
	}
}
