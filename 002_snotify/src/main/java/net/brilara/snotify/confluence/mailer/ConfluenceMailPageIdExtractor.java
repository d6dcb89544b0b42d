/*
 * Turns a Confluence link of the form .../display/SPACE/Title into the ID of the page it names. It
 * cuts the space key and title out of the URL path and asks the PageManager for the matching page.
 * The result is null whenever the path does not fit that shape or no page matches. The PageManager
 * is fetched on first use and kept in a field.
 */
package net.brilara.snotify.confluence.mailer;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.sal.api.component.ComponentLocator;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import net.brilara.snotify.atlassian.mailer.AAtlassianMailKeyExtractor;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceMailPageIdExtractor extends AAtlassianMailKeyExtractor {
	private static final Logger log = LoggerFactory.getLogger(ConfluenceMailPageIdExtractor.class);
	/**
	 * Set lazily by getPageManager and null until the first lookup.
	 */
	private PageManager pageManager = null;

	public ConfluenceMailPageIdExtractor(String baseUrl) {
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

	/**
	 * Example: for "/wiki/display/DOC/My+Page", start falls just past the marker and end at the
	 * next slash, so spaceId is "DOC" and the title is everything after that slash, further
	 * slashes included.
	 */
	private String getKey(final String path, final String indicator) {
		final int index = path.indexOf(indicator);
		if (index != -1) {
			final int start = index + indicator.length();
			final int end = path.indexOf("/", start);
			if (end != -1) {
				String spaceId = path.substring(start, end);
				// An empty space key or one starting with '~' yields null without any lookup.
				if (!spaceId.isEmpty() && spaceId.charAt(0) != '~') {
					String pageTitle = path.substring(end + 1);
					if (!StringUtils.isEmpty(pageTitle)) {
						try {
							// URLDecoder also turns '+' into a space, giving "My Page"; if
							// decoding threw, the undecoded title would still be used for the
							// lookup.
							pageTitle = URLDecoder.decode(pageTitle, StandardCharsets.UTF_8.name());
						} catch (UnsupportedEncodingException e) {
							log.error(e.getMessage(), e);
						}
						PageManager pageManager = getPageManager();
						Page page = pageManager.getPage(spaceId, pageTitle);
						if (page != null) {
							log.debug("Page with title {} has ID: {}", pageTitle, page.getIdAsString());
							return page.getIdAsString();
						}
						log.debug("Page with title {} does not belong to a page in space {}.", pageTitle, spaceId);
					}
				}
			}
		}
		return null;
	}

    private PageManager getPageManager() {
    	if (pageManager == null) {
			pageManager = (PageManager)ComponentLocator.getComponent(PageManager.class);
		}
		return pageManager;
	}
}
