/*
 * Stand-in for the host type com.atlassian.user.User,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.user;

public interface User {

  String getName();

  String getFullName();

  String getEmail();
}
