/*
 * Stands in for the host type com.atlassian.jira.user.UserPropertyManager so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.jira.user;

import com.opensymphony.module.propertyset.PropertySet;

public interface UserPropertyManager {

    PropertySet getPropertySet(ApplicationUser user);
}
