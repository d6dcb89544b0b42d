/*
 * Turns a mail URL into a key string: the URL unchanged, or, when removeQueryFragment is set, the
 * URL rebuilt from protocol, host, port and path so that query and fragment are dropped.
 */
package net.brilara.snotify.jira.mailer;

import java.net.MalformedURLException;
import java.net.URL;

import net.brilara.snotify.atlassian.mailer.AAtlassianMailKeyExtractor;

import org.slf4j.LoggerFactory;

public class JiraMailIssueUrlExtractor extends AAtlassianMailKeyExtractor {

	private boolean removeQueryFragment;

	public JiraMailIssueUrlExtractor(final String baseUrl) {
		super(baseUrl);
	}

	@Override
	protected String getKey(final URL url) {
		if (!isRemoveQueryFragment()) {
			return url.toString();
		}
		try {
			final URL removedUrl =
					new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath());
			return removedUrl.toString();
		} catch (final MalformedURLException e) {
			// A malformed rebuild is logged and gives null.
			LoggerFactory.getLogger(JiraMailIssueUrlExtractor.class).error(e.getMessage(), e);
		}
		return null;
	}

	public boolean isRemoveQueryFragment() {
		return this.removeQueryFragment;
	}

	public void setRemoveQueryFragment(final boolean removeQueryFragment) {
		this.removeQueryFragment = removeQueryFragment;
	}
}
