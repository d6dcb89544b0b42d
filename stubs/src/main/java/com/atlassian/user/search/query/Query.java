/*
 * Stand-in for the host type com.atlassian.user.search.query.Query,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.user.search.query;

public interface Query<T> {
}
