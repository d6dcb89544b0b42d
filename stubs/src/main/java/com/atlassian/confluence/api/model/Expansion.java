/*
 * Stand-in for the host type com.atlassian.confluence.api.model.Expansion,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.confluence.api.model;

/** A property of a model object to fill in; the stand-in services always fill the space. */
public class Expansion {

  private final String propertyName;

  public Expansion(final String propertyName) {
    this.propertyName = propertyName;
  }

  @Override
  public String toString() {
    return propertyName;
  }
}
