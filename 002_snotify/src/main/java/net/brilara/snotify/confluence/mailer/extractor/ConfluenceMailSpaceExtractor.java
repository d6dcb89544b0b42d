/*
 * Finds the Confluence space key a link points to. getKey tries the path forms "/spaces/KEY/" and
 * then "/display/KEY/", and falls back to the query string only if both fail. In the query, a
 * spaceKey parameter is taken as is, and a pageId parameter is resolved to its page's space
 * through the set user's content service. Null means no form matched.
 */
package net.brilara.snotify.confluence.mailer.extractor;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.id.ContentId;

import java.net.URL;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceMailSpaceExtractor extends APermissionAwareMailKeyExtractor {
  private static final Logger log = LoggerFactory.getLogger(ConfluenceMailSpaceExtractor.class);

  public ConfluenceMailSpaceExtractor(final String baseUrl) {
    super(baseUrl);
  }

  @Override
  protected String getKey(final URL url) {
    String key = getKeySpacesVersion(url);
    if (key == null) {
      key = getKeyDisplayVersion(url);
    }
    if (key == null) {
      key = getKeyQueryVersion(url);
    }
    return key;
  }

  private String getKeySpacesVersion(final URL url) {
    final String path = url.getPath();
    final String indicator = "/spaces/";
    return getKeyNewVersion(path, indicator);
  }

  private String getKeyDisplayVersion(final URL url) {
    final String path = url.getPath();
    final String indicator = "/display/";
    return getKeyNewVersion(path, indicator);
  }

  /**
   * Example: "/spaces/DOC/pages/5" and "/display/DOC/Home" both give "DOC". The key needs a slash
   * after it, and keys starting with '~' give null, which lets the query form be tried.
   */
  private String getKeyNewVersion(final String path, final String indicator) {
    final int index = path.indexOf(indicator);
    if (index == -1) {
      return null;
    }
    final int start = index + indicator.length();
    final int end = path.indexOf("/", start);
    if (end == -1) {
      return null;
    }
    final String key = path.substring(start, end);
    if (key.isEmpty() || (key.charAt(0) == '~')) {
      return null;
    }
    return key;
  }

  /**
   * An empty or absent query gives null without any parsing, and a spaceKey parameter wins over
   * pageId when both are present.
   */
  private String getKeyQueryVersion(final URL url) {
    String key = null;
    final String query = url.getQuery();
    if (!StringUtils.isEmpty(query)) {
      key = getViaSpaceKey(query);
      if (key == null) {
        key = getViaPageId(query);
      }
    }
    return key;
  }

  private String getViaSpaceKey(final String query) {
    // Each pair is split on '=', so "spaceKey=DOC" gives "DOC", while "spaceKey=" or
    // "spaceKey=a=b" does not have exactly two parts and is skipped. Values are not URL-decoded,
    // and with repeated parameters findAny does not fix which one is returned.
    final Optional<String> keyStr =
        Arrays.stream(query.split("&")).map(s -> s.split("=")).filter(parts -> parts[0].equals("spaceKey"))
            .<String> flatMap(parts -> parts.length == 2 ? Stream.of(parts[1]) : Stream.empty())
            .findAny();
    if (keyStr.isPresent()) {
      return keyStr.get();
    }
    return null;
  }

  private String getViaPageId(final String query) {
    final Optional<String> idStr =
        Arrays.stream(query.split("&")).map(s -> s.split("=")).filter(parts -> parts[0].equals("pageId"))
            .<String> flatMap(parts -> parts.length == 2 ? Stream.of(parts[1]) : Stream.empty())
            .findAny();
    if (idStr.isPresent()) {
      long id;
      try {
        // A value that is not a long, such as "pageId=abc", is logged at debug level and gives
        // null instead of a lookup.
        id = Long.parseLong(idStr.get());
      } catch (final NumberFormatException e) {
        log.debug("ID " + idStr.get() + " is not an ID for a page.", e);
        return null;
      }
      return getSpaceKey(id);
    }
    return null;
  }

  private String getSpaceKey(final long pageId) {
    // Expanding "space" asks for the page to be returned with its space, whose key becomes the
    // result.
    final Expansion spaceExpansion = new Expansion("space");
    final Optional<Content> optional = getContentService()
        .get(service -> service.find(spaceExpansion).withType(ContentType.PAGE).withId(ContentId.of(pageId)).fetch());
    if (optional.isPresent()) {
      log.debug("Page with ID {} belongs to space: {}", pageId, optional.get().getSpace().getKey());
      return optional.get().getSpace().getKey();
    }
    log.debug("ID {} does not belong to a page.", pageId);
    return null;
  }
}
