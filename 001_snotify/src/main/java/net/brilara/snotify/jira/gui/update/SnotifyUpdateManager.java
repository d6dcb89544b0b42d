package net.brilara.snotify.jira.gui.update;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.update.SnotifyAtlassianUpdateManager;

import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class SnotifyUpdateManager extends SnotifyAtlassianUpdateManager {

    @Autowired
    public SnotifyUpdateManager(ISnotifyAppProperties appProps) {
        super(appProps);
    }

    /**
     * Here you should add methods for the version of an update with its version.
     * Use the method add for that purpose.
     */
    @Override
    protected void initialize() {
        // The base steps are registered first, before the steps added here. Each step is
        // registered under the version it targets; the comments mark it as meant for versions
        // below that one.
        super.initialize();
        // version < 3.1.0
        this.add("3.1.0", () -> this.updatePublicSmimeKeystoreType());
        // This is a second step under the same version as the line above.
        this.add("3.1.0", () -> this.addNoProjectEncryptionState());

        // version < 3.4.2
        this.add("3.4.2", () -> this.updateTweakOverview());

        // version < 4.0.0
        this.add("4.0.0", () -> this.addOpaqueSignature());

        // version < 4.1.0
        this.add("4.1.0", () -> this.updateEncryptionTypeNames());
    }

}
