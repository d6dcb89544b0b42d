/*
 * Stand-in for the host type com.atlassian.confluence.api.service.content.ContentService,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;

import java.util.Optional;

public interface ContentService {

  ContentFinder find(Expansion... expansions);

  /** Narrows the content the current user may see; the fetch methods run the search. */
  interface ContentFinder {

    ContentFinder withType(ContentType... types);

    ContentFinder withTitle(String title);

    ContentFinder withSpace(Space... spaces);

    ContentFinder withId(ContentId id);

    ContentFinder withId(Iterable<ContentId> ids);

    Optional<Content> fetch();

    PageResponse<Content> fetchMany(ContentType type, PageRequest request);
  }
}
