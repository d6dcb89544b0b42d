/*
 * Stand-in for the host type com.atlassian.confluence.user.AuthenticatedUserThreadLocal,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.confluence.user;

/** The user the current thread acts as. */
public class AuthenticatedUserThreadLocal {

  private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

  public static ConfluenceUser get() {
    return USER.get();
  }

  public static void set(final ConfluenceUser user) {
    USER.set(user);
  }
}
