/*
 * Turns a Confluence "/display/SPACE/Title" link into the numeric ID of the page it names. getKey
 * reads the path, splits off the space key and the URL-decoded title, and asks the set user's
 * content service for a page with that space and title. The ID comes back as a decimal string, or
 * null when the link does not match or no page is found.
 */
package net.brilara.snotify.confluence.mailer.extractor;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Space;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceMailPageIdExtractor extends APermissionAwareMailKeyExtractor {
  private static final Logger log = LoggerFactory.getLogger(ConfluenceMailPageIdExtractor.class);
  
  public ConfluenceMailPageIdExtractor(final String baseUrl) {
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

  /**
   * Example: "/display/DOC/My+Page" yields space "DOC" and title "My Page". "/display/DOC" has no
   * slash after the key and returns null. Everything after the key's slash, further slashes
   * included, is taken as the title.
   */
  private String getKey(final String path, final String indicator) {
    final int index = path.indexOf(indicator);
    if (index == -1) {
      return null;
    }
    final int start = index + indicator.length();
    final int end = path.indexOf("/", start);
    if (end == -1) {
      return null;
    }
    final String spaceId = path.substring(start, end);
    // Keys starting with '~' are rejected, so links to such spaces give null.
    if (spaceId.isEmpty() || (spaceId.charAt(0) == '~')) {
      return null;
    }
    String pageTitle = path.substring(end + 1);
    if (StringUtils.isEmpty(pageTitle)) {
      return null;
    }
    try {
      pageTitle = URLDecoder.decode(pageTitle, StandardCharsets.UTF_8.name());
    } catch (final UnsupportedEncodingException e) {
      log.error(e.getMessage(), e);
    }
    final Optional<Content> optional = getContent(spaceId, pageTitle);
    if (optional.isPresent()) {
      log.debug("Page with title {} has ID: {}", pageTitle, optional.get());
      return String.valueOf(optional.get().getId().asLong());
    }
    log.debug("Page with title {} not found.", pageTitle);
    return null;
  }

  private Optional<Content> getContent(final String spaceId, final String pageTitle) {
    final Space space = Space.builder().key(spaceId).build();
    return getContentService().get(service -> service.find().withType(ContentType.PAGE).withSpace(space).withTitle(pageTitle).fetch());
  }
}
