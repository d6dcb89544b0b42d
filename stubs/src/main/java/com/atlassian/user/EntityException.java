/*
 * Stand-in for the host type com.atlassian.user.EntityException,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.user;

public class EntityException extends Exception {

  private static final long serialVersionUID = 1L;

  public EntityException(final String message) {
    super(message);
  }
}
