/*
 * Stand-in for the host type com.atlassian.confluence.api.model.pagination.PageRequest,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.confluence.api.model.pagination;

public interface PageRequest {

  int getStart();

  int getLimit();
}
