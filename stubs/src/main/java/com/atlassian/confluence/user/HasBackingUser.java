/*
 * Stand-in for the host type com.atlassian.confluence.user.HasBackingUser,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.confluence.user;

public interface HasBackingUser {

  com.atlassian.user.User getBackingUser();
}
