/*
 * Stands in for the host type com.atlassian.jira.entity.property.EntityProperty so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.jira.entity.property;

public interface EntityProperty {

    String getValue();
}
