/*
 * Stand-in for the host type com.atlassian.confluence.api.model.pagination.SimplePageRequest,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.confluence.api.model.pagination;

/** A page of results: the index of the first one and the most to return. */
public class SimplePageRequest implements PageRequest {

  private final int start;
  private final int limit;

  public SimplePageRequest(final int start, final int limit) {
    this.start = start;
    this.limit = limit;
  }

  @Override
  public int getStart() {
    return start;
  }

  @Override
  public int getLimit() {
    return limit;
  }
}
