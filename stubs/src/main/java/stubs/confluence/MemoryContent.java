/*
 * In-memory spaces and pages behind the stand-ins of the host interfaces
 * com.atlassian.confluence.api.service.content.ContentService and SpaceService, so the code runs outside the host.
 */
package stubs.confluence;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Spaces and pages (in the order added). A space may name the users allowed to view it (none named =
 * everybody); the services return only what {@link AuthenticatedUserThreadLocal}'s user may view.
 */
public class MemoryContent {

  private final Map<String, Space> spaces = new LinkedHashMap<>();
  private final Map<String, Set<String>> viewers = new LinkedHashMap<>();
  private final List<Content> pages = new ArrayList<>();

  /** Set-up: adds a space; with user names given, only those users may view it and its pages. */
  public synchronized Space addSpace(final String key, final String name, final String... viewerNames) {
    final Space space = new Space(key, name);
    spaces.put(key, space);
    viewers.put(key, Set.copyOf(List.of(viewerNames)));
    return space;
  }

  /** Set-up: adds a page to an added space. */
  public synchronized Content addPage(final long id, final String title, final String spaceKey) {
    final Space space = spaces.get(spaceKey);
    if (space == null) {
      throw new IllegalArgumentException("No space " + spaceKey);
    }
    final Content page = new Content(ContentId.of(id), ContentType.PAGE, title, space);
    pages.add(page);
    return page;
  }

  /** Set-up: removes all spaces and pages. */
  public synchronized void clear() {
    spaces.clear();
    viewers.clear();
    pages.clear();
  }

  /** The spaces the current user may view. */
  synchronized List<Space> visibleSpaces() {
    return spaces.values().stream().filter(this::mayView).toList();
  }

  /** The pages the current user may view. */
  synchronized List<Content> visiblePages() {
    return pages.stream().filter(page -> mayView(page.getSpace())).toList();
  }

  private boolean mayView(final Space space) {
    final Set<String> names = viewers.get(space.getKey());
    final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
    return names.isEmpty() || (user != null && names.contains(user.getName()));
  }
}
