/*
 * Derives a page title from a Confluence "/display/" link without any lookup. The last path
 * segment after the final slash is URL-decoded and returned, or null when the path lacks
 * "/display/", the segment is empty or it starts with '~'.
 */
package net.brilara.snotify.confluence.mailer.extractor;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import net.brilara.snotify.atlassian.mailer.AAtlassianMailKeyExtractor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceMailPageTitleExtractor extends AAtlassianMailKeyExtractor {
  private static final Logger log = LoggerFactory.getLogger(ConfluenceMailPageTitleExtractor.class);
  
  public ConfluenceMailPageTitleExtractor(final String baseUrl) {
    super(baseUrl);
  }

  @Override
  protected String getKey(final URL url) {
    return getKeyDisplayVersion(url);
  }

  private String getKeyDisplayVersion(final URL url) {
    final String path = url.getPath();
    final String indicator = "/display/";
    return getKey(path, indicator);
  }

  private String getKey(final String path, final String indicator) {
    if (path.indexOf(indicator) == -1) {
      return null;
    }
    // Only the last segment counts, so "/display/DOC/My+Page" gives "My Page", while a trailing
    // slash, as in "/display/DOC/", leaves an empty segment and null.
    final int lastIndex = path.lastIndexOf('/');
    if (lastIndex == -1) {
      return null;
    }
    final String lastPart = path.substring(lastIndex + 1);
    if (lastPart.isEmpty() || (lastPart.charAt(0) == '~')) {
      return null;
    }
    try {
      return URLDecoder.decode(lastPart, StandardCharsets.UTF_8.name());
    } catch (final UnsupportedEncodingException e) {
      log.error(e.getMessage(), e);
    }
    return null;
  }
}
