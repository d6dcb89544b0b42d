/*
 * Stand-in for the host type com.atlassian.core.AtlassianCoreException,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.core;

public class AtlassianCoreException extends Exception {

  private static final long serialVersionUID = 1L;

  public AtlassianCoreException(final String message) {
    super(message);
  }
}
