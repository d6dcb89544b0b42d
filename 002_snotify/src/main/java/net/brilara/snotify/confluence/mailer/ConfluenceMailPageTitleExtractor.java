/*
 * Pulls the decoded page title out of a Confluence /display/ link. It returns null when the path
 * lacks that marker or when its last segment is empty or starts with '~'.
 */
package net.brilara.snotify.confluence.mailer;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import net.brilara.snotify.atlassian.mailer.AAtlassianMailKeyExtractor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceMailPageTitleExtractor extends AAtlassianMailKeyExtractor {
	private static final Logger log = LoggerFactory.getLogger(ConfluenceMailPageTitleExtractor.class);

	public ConfluenceMailPageTitleExtractor(String baseUrl) {
		super(baseUrl);
	}

	@Override
	protected String getKey(URL url) {
		String key = getKeyDisplayVersion(url);
		return key;
	}


	private String getKeyDisplayVersion(URL url) {
		String path = url.getPath();
		String indicator = "/display/";
		String key = getKey(path, indicator);
		return key;
	}

	private String getKey(final String path, final String indicator) {
		if (path.indexOf(indicator) != -1) {
			// The title is taken after the last slash of the whole path, so
			// "/display/DOC/My%20Page" yields "My Page", and a path ending in '/' yields null.
			final int lastIndex = path.lastIndexOf('/');
			if (lastIndex != -1) {
				String lastPart = path.substring(lastIndex + 1);
				if (!lastPart.isEmpty() && lastPart.charAt(0) != '~') {
					try {
						lastPart = URLDecoder.decode(lastPart, StandardCharsets.UTF_8.name());
						return lastPart;
					} catch (UnsupportedEncodingException e) {
						log.error(e.getMessage(), e);
					}
				}
			}
		}
		return null;
	}
}
