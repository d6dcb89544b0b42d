/*
 * Stand-in for the host type com.atlassian.user.search.query.EmailTermQuery,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.user.search.query;

import com.atlassian.user.User;

/** Query for users by e-mail address. */
public class EmailTermQuery implements Query<User> {

  private final String term;

  public EmailTermQuery(final String term) {
    this.term = term;
  }

  public String getTerm() {
    return term;
  }
}
