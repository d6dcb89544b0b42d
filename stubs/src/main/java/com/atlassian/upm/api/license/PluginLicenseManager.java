/*
 * Stands in for the host type com.atlassian.upm.api.license.PluginLicenseManager so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;

import io.atlassian.fugue.Option;

/** The add-on's licence; outside the host the only implementation answers "no licence". */
public interface PluginLicenseManager {

    Option<PluginLicense> getLicense();
}
