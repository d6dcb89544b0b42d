/*
 * In-memory implementation of the host interface com.atlassian.confluence.api.service.content.SpaceService,
 * so the code runs outside the host.
 */
package stubs.confluence;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.service.content.SpaceService;

import java.util.List;
import java.util.Set;

/** Finds the spaces of a {@link MemoryContent} that the current user may view. */
public class MemorySpaceService implements SpaceService {

  private final MemoryContent content;

  public MemorySpaceService(final MemoryContent content) {
    this.content = content;
  }

  @Override
  public SpaceFinder find(final Expansion... expansions) {
    return new SpaceFinder() {
      private Set<String> keys;

      @Override
      public SpaceFinder withKeys(final String... spaceKeys) {
        keys = Set.copyOf(List.of(spaceKeys));
        return this;
      }

      @Override
      public PageResponse<Space> fetchMany(final PageRequest request) {
        return new ListPageResponse<>(content.visibleSpaces().stream()
            .filter(space -> keys == null || keys.contains(space.getKey())).toList(), request);
      }
    };
  }
}
