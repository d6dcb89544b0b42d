/*
 * Supplies a project summary panel with the configured GUI key and two flags: whether
 * project-specific encryption may be edited, and whether encryption is on for the current project.
 * Both flags depend on ENABLE_PROJECT_SPECIFIC_ENCRYPTION. When it is off, editing is disallowed
 * and encryption counts as enabled. When it is on, the project's own stored setting decides, with
 * the app-wide default state passed along for the lookup.
 */
package net.brilara.snotify.jira.gui.webpanel;

import com.atlassian.jira.project.Project;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;

import java.util.HashMap;
import java.util.Map;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyProjectProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ProjectSummaryContextProvider implements ContextProvider {
    private static final String EDIT_ALLOWED_CONTEXT = "edit_allowed";
    private static final String ENCRYPTION_ENABLED_CONTEXT = "encryption_enabled";
    private static final String GUI_PLUGIN_KEY_CONTEXT = "gui_plugin_key";
    /**
     * Key under which the host context is read for the current Project. A value of another type
     * fails the cast in getContextMap.
     */
    private static final String CURRENT_PROJECT_CONTEXT = "atl.jira.admin.current.project";
    private static final Logger log = LoggerFactory.getLogger(ProjectSummaryContextProvider.class);
    private ISnotifyAppProperties appProps;
    /**
     * Set by the autowired setters and required before getContextMap runs.
     */
    private ISnotifyProjectProperties projectProps;

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
        // Not needed...
    }

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> context) {
        // Copying preserves the incoming entries for the template without changing the caller's
        // map.
        Map<String, Object> contextMap = new HashMap<>(context);
        contextMap.put(ProjectSummaryContextProvider.GUI_PLUGIN_KEY_CONTEXT, this.getGuiPluginKey());
        contextMap.put(ProjectSummaryContextProvider.EDIT_ALLOWED_CONTEXT, this.isEditAllowed());
        contextMap.put(ProjectSummaryContextProvider.ENCRYPTION_ENABLED_CONTEXT,
                this.isEncryptionEnabled((Project) context.get(ProjectSummaryContextProvider.CURRENT_PROJECT_CONTEXT)));
        return contextMap;
    }

    private String getGuiPluginKey() {
        return this.getAppProps().getString(EProperty.GUI_KEY);
    }

    /**
     * Editing is tied only to the global project-specific switch, not to the project or the user.
     */
    private boolean isEditAllowed() {
        boolean allowed = this.getAppProps().getBoolean(EProperty.ENABLE_PROJECT_SPECIFIC_ENCRYPTION);
        log.debug("Project specific encryption enabled: {}", allowed);
        return allowed;
    }

    /**
     * With the global switch off this returns true even for a null project. With it on, a null
     * project gives false and an error log, and otherwise the project's stored flag is returned.
     */
    private boolean isEncryptionEnabled(Project project) {
        boolean enabled = true;
        if (this.getAppProps().getBoolean(EProperty.ENABLE_PROJECT_SPECIFIC_ENCRYPTION)) {
            if (project != null) {
                String projectKey = project.getKey();
                boolean defEnc = this.getAppProps().getBoolean(EProperty.DEFAULT_PROJECT_ENCRYPTION_STATE);
                // defEnc is handed to the project lookup as its default, so a project with no own
                // setting follows DEFAULT_PROJECT_ENCRYPTION_STATE.
                enabled = this.getProjectProps().getBoolean(EProperty.PROJECT_ENABLE_ENCRYPTION, defEnc,
                        projectKey);
                log.debug("Encryption enabled for project {}: {}", projectKey, enabled);
            } else {
                log.error("No project given. Can't determine status of encryption.");
                enabled = false;
            }
        }

        return enabled;
    }

    public ISnotifyAppProperties getAppProps() {
        return this.appProps;
    }

    @Autowired
    public void setAppProps(ISnotifyAppProperties appProps) {
        this.appProps = appProps;
    }

    public ISnotifyProjectProperties getProjectProps() {
        return this.projectProps;
    }

    @Autowired
    public void setProjectProps(ISnotifyProjectProperties projectProps) {
        this.projectProps = projectProps;
    }
}
