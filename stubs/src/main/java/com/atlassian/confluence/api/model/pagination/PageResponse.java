/*
 * Stand-in for the host type com.atlassian.confluence.api.model.pagination.PageResponse,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.confluence.api.model.pagination;

/** One page of results. */
public interface PageResponse<T> extends Iterable<T> {
}
