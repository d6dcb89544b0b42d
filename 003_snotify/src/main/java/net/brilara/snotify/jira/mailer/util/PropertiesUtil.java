/*
 * Holds one shared instance each of the application, user and project property accessors. All
 * three are built from Jira components when the class is first initialized and are handed out
 * through static getters.
 */
package net.brilara.snotify.jira.mailer.util;

import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.component.ComponentAccessor;

import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyProjectProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.jira.common.SnotifyAppProperties;
import net.brilara.snotify.jira.common.SnotifyProjectProperties;
import net.brilara.snotify.jira.common.SnotifyUserProperties;

public class PropertiesUtil {
	/**
	 * These lookups run during class initialization, so the first use of this class must happen
	 * where ComponentAccessor can already supply Jira components.
	 */
	private static final ISnotifyAppProperties appProps = new SnotifyAppProperties(
			       ComponentAccessor.getApplicationProperties());
	private static final ISnotifyUserProperties userProps = new SnotifyUserProperties(
			       ComponentAccessor.getUserPropertyManager());
	private static final ISnotifyProjectProperties projectProps = new SnotifyProjectProperties(
			       ComponentAccessor.getComponent(ProjectPropertyService.class),
			       ComponentAccessor.getJiraAuthenticationContext());

	public static final ISnotifyAppProperties getAppProps() {
		return appProps;
	}

	public static final ISnotifyUserProperties getUserProps() {
		return userProps;
	}

	public static final ISnotifyProjectProperties getProjectProps() {
		return projectProps;
	}
}
