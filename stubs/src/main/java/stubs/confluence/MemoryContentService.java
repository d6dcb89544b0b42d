/*
 * In-memory implementation of the host interface com.atlassian.confluence.api.service.content.ContentService,
 * so the code runs outside the host.
 */
package stubs.confluence;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.service.content.ContentService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Finds the pages of a {@link MemoryContent} that the current user may view; the space is always filled. */
public class MemoryContentService implements ContentService {

  private final MemoryContent content;

  public MemoryContentService(final MemoryContent content) {
    this.content = content;
  }

  /**
   * Expansions are ignored in this stub, unlike Confluence, where they choose which fields of each
   * returned page are filled in.
   */
  @Override
  public ContentFinder find(final Expansion... expansions) {
    return new Finder();
  }

  private final class Finder implements ContentFinder {

    private Set<ContentType> types;
    private String title;
    private Set<String> spaceKeys;
    private List<ContentId> ids;

    @Override
    public ContentFinder withType(final ContentType... contentTypes) {
      types = Set.copyOf(List.of(contentTypes));
      return this;
    }

    @Override
    public ContentFinder withTitle(final String contentTitle) {
      title = contentTitle;
      return this;
    }

    @Override
    public ContentFinder withSpace(final Space... spaces) {
      spaceKeys = Stream.of(spaces).map(Space::getKey).collect(Collectors.toSet());
      return this;
    }

    @Override
    public ContentFinder withId(final ContentId id) {
      ids = List.of(id);
      return this;
    }

    @Override
    public ContentFinder withId(final Iterable<ContentId> contentIds) {
      ids = new ArrayList<>();
      contentIds.forEach(ids::add);
      return this;
    }

    @Override
    public Optional<Content> fetch() {
      return matches().findFirst();
    }

    @Override
    public PageResponse<Content> fetchMany(final ContentType type, final PageRequest request) {
      return new ListPageResponse<>(matches().filter(page -> page.getType() == type).toList(), request);
    }

    private Stream<Content> matches() {
      return content.visiblePages().stream()
          .filter(page -> types == null || types.contains(page.getType()))
          .filter(page -> title == null || title.equals(page.getTitle()))
          .filter(page -> spaceKeys == null || spaceKeys.contains(page.getSpace().getKey()))
          .filter(page -> ids == null || ids.contains(page.getId()));
    }
  }
}
