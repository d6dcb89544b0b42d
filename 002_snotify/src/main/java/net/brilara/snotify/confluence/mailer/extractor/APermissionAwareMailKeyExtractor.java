/*
 * Base for extractors that query Confluence content as a given user. setUser stores the user, and
 * the space and content services are created lazily from it on first use, so the user should be
 * set before any lookup or the services are built with a null user.
 */
package net.brilara.snotify.confluence.mailer.extractor;

import com.atlassian.confluence.user.ConfluenceUser;

import net.brilara.snotify.atlassian.mailer.AAtlassianMailKeyExtractor;
import net.brilara.snotify.confluence.mailer.service.permission.ContentService;
import net.brilara.snotify.confluence.mailer.service.permission.SpaceService;

public abstract class APermissionAwareMailKeyExtractor extends AAtlassianMailKeyExtractor {
  private ConfluenceUser   user;
  private SpaceService spaceService;
  private ContentService contentService;
  
  public APermissionAwareMailKeyExtractor(final String baseUrl) {
    super(baseUrl);
  }

  public ConfluenceUser getUser() {
    return user;
  }

  /**
   * Dropping both cached services makes the next getter rebuild them for the new user, instead of
   * reusing one tied to the previous user.
   */
  public void setUser(final ConfluenceUser user) {
    this.user = user;
    this.spaceService = null;
    this.contentService = null;
  }

  protected SpaceService getSpaceService() {
    if (spaceService == null) {
      spaceService = new SpaceService(getUser());
    }
    return spaceService;
  }

  protected ContentService getContentService() {
    if (contentService == null) {
      contentService = new ContentService(getUser());
    }
    return contentService;
  }
}
