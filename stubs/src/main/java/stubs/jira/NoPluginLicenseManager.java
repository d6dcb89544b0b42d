/*
 * Stand-in support (no host type): the host's plugin licence manager outside the host: there is never a licence.
 */
package stubs.jira;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import io.atlassian.fugue.Option;

/** Always "no licence"; final, no state, nothing to set. */
public final class NoPluginLicenseManager implements PluginLicenseManager {

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
