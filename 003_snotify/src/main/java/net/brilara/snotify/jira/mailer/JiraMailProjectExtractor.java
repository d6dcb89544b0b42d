/*
 * Maps a URL found in a mail to a Jira project key using the last path segment of browse or
 * customer portal links. The segment is first tried as a project key. If no project matches, it is
 * tried as an issue key and the key of that issue's project is returned. So .../browse/ABC yields
 * ABC when project ABC exists, and .../browse/ABC-7 yields the key of the project that holds issue
 * ABC-7. Both managers are fetched on first use and kept.
 */
package net.brilara.snotify.jira.mailer;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

import java.net.URL;

import net.brilara.snotify.atlassian.mailer.AAtlassianMailKeyExtractor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraMailProjectExtractor extends AAtlassianMailKeyExtractor {

	private static final Logger log = LoggerFactory.getLogger(JiraMailProjectExtractor.class);

	private ProjectManager projectManager;
	private IssueManager issueManager;

	public JiraMailProjectExtractor(final String baseUrl) {
		super(baseUrl);
	}

	@Override
	protected String getKey(final URL url) {
		final String path = url.getPath();
		if (path.contains("/browse/")) {
			return transformToProjectKey(path.substring(path.lastIndexOf('/') + 1));
		} else if (path.contains("/servicedesk/customer/portal/")) {
			return transformToProjectKey(path.substring(path.lastIndexOf('/') + 1));
		}
		return null;
	}

	private String transformToProjectKey(final String match) {
		// The project lookup runs first, so a segment that names a project is never checked as an
		// issue key.
		final Project project = getProjectManager().getProjectByCurrentKey(match);
		if (project != null) {
			log.debug("Match {} is a project.", match);
			return match;
		} else {
			final MutableIssue issue = getIssueManager().getIssueByCurrentKey(match);
			if (issue != null) {
				final String projectKey = issue.getProjectObject().getKey();
				log.debug("Match {} is an issue belonging to project {}.", match, projectKey);
				return projectKey;
			}
		}
		// Reached when the segment names neither a project nor an issue, for example a portal
		// number.
		log.debug("Match {} is neither an issue nor a project.", match);
		return null;
	}

	/**
	 * Fetched on the first call and reused for the life of this extractor.
	 */
	private ProjectManager getProjectManager() {
		if (this.projectManager == null) {
			this.projectManager = ComponentAccessor.getProjectManager();
		}
		return this.projectManager;
	}

	private IssueManager getIssueManager() {
		if (this.issueManager == null) {
			this.issueManager = ComponentAccessor.getIssueManager();
		}
		return this.issueManager;
	}
}
