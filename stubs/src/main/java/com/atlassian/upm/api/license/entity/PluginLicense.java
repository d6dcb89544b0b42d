/*
 * Stands in for the host type com.atlassian.upm.api.license.entity.PluginLicense so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.upm.api.license.entity;

import io.atlassian.fugue.Option;

/** A licence of the add-on (the stand-in licence manager never hands one out). */
public interface PluginLicense {

    Option<String> getSupportEntitlementNumber();
}
