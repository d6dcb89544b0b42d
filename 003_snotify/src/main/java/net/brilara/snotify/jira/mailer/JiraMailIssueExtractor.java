/*
 * Maps a URL found in a mail to an existing Jira issue key. It takes the last path segment of
 * browse or customer portal links and checks it with the issue manager. For example,
 * .../browse/ABC-12 yields ABC-12 if that issue exists and null otherwise. The issue manager is
 * fetched on first use and kept.
 */
package net.brilara.snotify.jira.mailer;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;

import java.net.URL;

import net.brilara.snotify.atlassian.mailer.AAtlassianMailKeyExtractor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraMailIssueExtractor extends AAtlassianMailKeyExtractor {

	private static final Logger log = LoggerFactory.getLogger(JiraMailIssueExtractor.class);

	private IssueManager issueManager;

	public JiraMailIssueExtractor(final String baseUrl) {
		super(baseUrl);
	}

	@Override
	protected String getKey(final URL url) {
		final String path = url.getPath();
		// Both branches take the text after the last slash, so a URL ending in a slash passes an
		// empty string to the lookup.
		if (path.contains("/browse/")) {
			return transformToIssueKey(path.substring(path.lastIndexOf('/') + 1));
		} else if (path.contains("/servicedesk/customer/portal/")) {
			return transformToIssueKey(path.substring(path.lastIndexOf('/') + 1));
		}
		return null;
	}

	private String transformToIssueKey(final String match) {
		// Only an existing issue confirms the match; any other segment, such as a portal number,
		// gives null.
		final MutableIssue issue = getIssueManager().getIssueByCurrentKey(match);
		if (issue != null) {
			log.debug("Match {} is an issue.", match);
			return match;
		}
		log.debug("Match {} is not an issue.", match);
		return null;
	}

	private IssueManager getIssueManager() {
		if (this.issueManager == null) {
			this.issueManager = ComponentAccessor.getIssueManager();
		}
		return this.issueManager;
	}
}
