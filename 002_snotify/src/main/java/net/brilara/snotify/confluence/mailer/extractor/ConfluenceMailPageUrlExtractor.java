/*
 * Uses the link URL itself as the key, either whole or, when removeQueryFragment is set, cut down
 * to protocol, host, port and path.
 */
package net.brilara.snotify.confluence.mailer.extractor;

import java.net.MalformedURLException;
import java.net.URL;

import net.brilara.snotify.atlassian.mailer.AAtlassianMailKeyExtractor;

import org.slf4j.LoggerFactory;

public class ConfluenceMailPageUrlExtractor extends AAtlassianMailKeyExtractor {
  /**
   * False by default, so the full URL including query and fragment is returned.
   */
  private boolean removeQueryFragment;

  public ConfluenceMailPageUrlExtractor(final String baseUrl) {
    super(baseUrl);
  }

  @Override
  protected String getKey(final URL url) {
    if (!isRemoveQueryFragment()) {
      return url.toString();
    }
    
    try {
      final URL removedUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath());
      return removedUrl.toString();
    } catch (final MalformedURLException e) {
      LoggerFactory.getLogger(ConfluenceMailPageUrlExtractor.class).error(e.getMessage(), e);
    }
    return null;
  }

  public boolean isRemoveQueryFragment() {
    return removeQueryFragment;
  }

  public void setRemoveQueryFragment(final boolean removeQueryFragment) {
    this.removeQueryFragment = removeQueryFragment;
  }
}
