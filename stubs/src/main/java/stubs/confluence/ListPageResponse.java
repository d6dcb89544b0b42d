/*
 * List-backed implementation of the host interface
 * com.atlassian.confluence.api.model.pagination.PageResponse, so the code runs outside the host.
 */
package stubs.confluence;

import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;

import java.util.Iterator;
import java.util.List;

/** The part of a result list that a page request asks for. */
public class ListPageResponse<T> implements PageResponse<T> {

  private final List<T> results;

  public ListPageResponse(final List<T> all, final PageRequest request) {
    this.results = all.stream().skip(request.getStart()).limit(request.getLimit()).toList();
  }

  @Override
  public Iterator<T> iterator() {
    return results.iterator();
  }
}
