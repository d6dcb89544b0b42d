/*
 * Uses the link itself as the key, either verbatim or, when removeQueryFragment is set, rebuilt
 * without its query and fragment.
 */
package net.brilara.snotify.confluence.mailer;

import java.net.MalformedURLException;
import java.net.URL;

import net.brilara.snotify.atlassian.mailer.AAtlassianMailKeyExtractor;

import org.slf4j.LoggerFactory;

public class ConfluenceMailPageUrlExtractor extends AAtlassianMailKeyExtractor {
	/**
	 * False unless set, so by default the whole URL string is returned.
	 */
	private boolean removeQueryFragment;

	public ConfluenceMailPageUrlExtractor(final String baseUrl) {
		super(baseUrl);
	}

	@Override
	protected String getKey(URL url) {
		if (!isRemoveQueryFragment()) {
    		return url.toString();
		}
		try {
			URL removedUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath());
			return removedUrl.toString();
		} catch (MalformedURLException e) {
			LoggerFactory.getLogger(ConfluenceMailPageUrlExtractor.class).error(e.getMessage(), e);
		}
		return null;
	}

	public boolean isRemoveQueryFragment() {
		return removeQueryFragment;
	}

	public void setRemoveQueryFragment(boolean removeQueryFragment) {
		this.removeQueryFragment = removeQueryFragment;
	}
}
