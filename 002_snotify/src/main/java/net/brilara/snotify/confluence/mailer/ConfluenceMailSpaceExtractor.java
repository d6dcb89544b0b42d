/*
 * Finds the Confluence space key a link points to. It tries, in order, a "/spaces/KEY/" path, a
 * "/display/KEY/" path, a spaceKey query parameter and finally a pageId query parameter resolved
 * through the PageManager. Each step returns null when it does not apply, so getKey falls through
 * to the next one and the first non-null result wins. The PageManager is looked up on first use
 * and cached in a field.
 */
package net.brilara.snotify.confluence.mailer;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.sal.api.component.ComponentLocator;
import com.google.common.base.Strings;

import java.net.URL;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

import net.brilara.snotify.atlassian.mailer.AAtlassianMailKeyExtractor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceMailSpaceExtractor extends AAtlassianMailKeyExtractor {
	private static final Logger log = LoggerFactory.getLogger(ConfluenceMailSpaceExtractor.class);
	private PageManager pageManager = null;

	public ConfluenceMailSpaceExtractor(String baseUrl) {
		super(baseUrl);
	}

	@Override
	protected String getKey(URL url) {
		String key = getKeySpacesVersion(url);
		if (key == null) {
			key = getKeyDisplayVersion(url);
		}
		if (key == null) {
			key = getKeyQueryVersion(url);
		}
		return key;
	}

	private String getKeySpacesVersion(URL url) {
		String path = url.getPath();
		String indicator = "/spaces/";
		String key = getKeyNewVersion(path, indicator);
		return key;
	}

	private String getKeyDisplayVersion(URL url) {
		String path = url.getPath();
		String indicator = "/display/";
		String key = getKeyNewVersion(path, indicator);
		return key;
	}

	/**
	 * The key is the segment between the marker and the next slash, so "/display/DOC/Home" gives
	 * "DOC". "/display/DOC" gives null because no slash follows, and empty keys or ones starting
	 * with '~' also give null.
	 */
	private String getKeyNewVersion(final String path, final String indicator) {
		final int index = path.indexOf(indicator);
		if (index != -1) {
			final int start = index + indicator.length();
			final int end = path.indexOf("/", start);
			if (end != -1) {
				String key = path.substring(start, end);
				if (!key.isEmpty() && key.charAt(0) != '~') {
					return key;
				}
			}
		}
		return null;
	}

	private String getKeyQueryVersion(URL url) {
		String key = null;
		String query = url.getQuery();
		if (!Strings.isNullOrEmpty(query)) {
			key = getViaSpaceKey(query);
			if (key == null) {
				key = getViaPageId(query);				
			}
		}
		return key;
	}

	/**
	 * Each pair is split on '='. A pair with no value or with extra '=' signs does not split into
	 * exactly two parts and is dropped. Values are not URL-decoded, and if the name repeats,
	 * findAny may return either value.
	 */
	private String getViaSpaceKey(String query) {
		Optional<String> keyStr = Arrays.stream(query.split("&"))
				.map(s -> s.split("="))
				.filter(a -> a[0].equals("spaceKey"))
				.flatMap(a -> a.length == 2 ? Stream.of(a[1]) : Stream.empty())
				.findAny();
		if (keyStr.isPresent()) {
			return keyStr.get();
		}
		return null;
	}

	private String getViaPageId(String query) {
		Optional<String> idStr = Arrays.stream(query.split("&"))
				.map(s -> s.split("="))
				.filter(a -> a[0].equals("pageId"))
				.flatMap(a -> a.length == 2 ? Stream.of(a[1]) : Stream.empty())
				.findAny();
		if (idStr.isPresent()) {
			long id;
			try {
				// For "pageId=12345" this parses 12345 and looks up that page's space; a
				// non-numeric value is logged and gives null.
				id = Long.parseLong(idStr.get());
			} catch (NumberFormatException e) {
				log.error("ID " + idStr.get() + " is not an ID for a page.", e);
				return null;
			}
			return getSpaceKey(id);
		}
		return null;
	}

	private String getSpaceKey(long pageId) {
		PageManager manager = getPageManager();
		Page page = manager.getPage(pageId);
		if (page != null) {
			log.debug("Page with ID {} belongs to space: {}", pageId, page.getSpaceKey());
			return page.getSpaceKey();
		}
		log.debug("ID {} does not belong to a page.", pageId);
		return null;
	}

    private PageManager getPageManager() {
    	if (pageManager == null) {
			pageManager = (PageManager)ComponentLocator.getComponent(PageManager.class);
		}
		return pageManager;
	}
}
