/*
 * Stands in for the host type com.atlassian.jira.bc.project.property.ProjectPropertyService so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.jira.bc.project.property;

import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public interface ProjectPropertyService extends EntityPropertyService<Project> {

    PropertyResult getProperty(ApplicationUser user, String projectKey, String propertyKey);

    SetPropertyValidationResult validateSetProperty(ApplicationUser user, String projectKey, PropertyInput propertyInput);

    PropertyResult setProperty(ApplicationUser user, SetPropertyValidationResult validationResult);

    DeletePropertyValidationResult validateDeleteProperty(ApplicationUser user, String projectKey, String propertyKey);

    void deleteProperty(ApplicationUser user, DeletePropertyValidationResult validationResult);
}
