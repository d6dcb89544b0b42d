/*
 * Stand-in for the host type com.atlassian.confluence.api.service.content.SpaceService,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;

public interface SpaceService {

  SpaceFinder find(Expansion... expansions);

  /** Narrows the spaces the current user may see; fetchMany runs the search. */
  interface SpaceFinder {

    SpaceFinder withKeys(String... keys);

    PageResponse<Space> fetchMany(PageRequest request);
  }
}
