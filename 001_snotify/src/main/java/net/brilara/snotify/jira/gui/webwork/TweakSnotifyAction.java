/*
 * Serves an admin page where tweak settings are listed, added, changed and removed, and where a
 * plain-text support file can be downloaded. Each do-method runs its private worker through
 * webSudoProceed or webSudoForbidden and then re-renders the input view, except the support
 * download, which writes the response itself. A tweak key k is accepted only if EProperty knows
 * "tweak." + k. Its value goes to the application properties, while the list of keys is kept
 * separately as a semicolon-joined string in TWEAK_OVERVIEW. Failed adds and updates store an HTML
 * error, and in some cases the user's input, for the template to read.
 */
package net.brilara.snotify.jira.gui.webwork;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Supplier;

import net.brilara.snotify.atlassian.common.Constants;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ASnotifyAppProperties;
import net.brilara.snotify.atlassian.gui.SupportBuilder;
import net.brilara.snotify.atlassian.gui.keysource.verification.VerificationStatusBuilder;
import net.brilara.snotify.atlassian.gui.keysource.verification.VerificationStatusDisplay;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements the internal tweaking functionality of S/Notify.
 *
 */
public class TweakSnotifyAction extends SnotifyAdminSettingsAction {
    private static final long serialVersionUID = -3631917729713999018L;

    /**
     * Request parameter names read by add, update and delete; the form must post its fields under
     * these names.
     */
    private static final String KEY_PARAM = "key";
    private static final String VALUE_PARAM = "value";

    /**
     * Echo of the user's input, set only when add or setProperty fails so the form can be
     * refilled; getKey and getValue turn null into "".
     */
    private String key;
    private String value;
    /**
     * HTML produced by VerificationStatusDisplay for the last failure; stays null after a
     * successful request.
     */
    private String errorMessage;

    /**
     * Executes the initial, model-only view of the tweak interface.
     *
     * @return The result VM template view.
     */
    @SupportedMethods(RequestMethod.GET)
    public String doInput() {
        // input does nothing, so this GET only renders the view from the getters.
        webSudoProceed(() -> input());
        return INPUT;
    }

    /**
     * Executes the add view of the tweak interface.
     *
     * @return The result VM template view.
     */
    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.POST)
    public String doAdd() {
        // Returning INPUT after the change re-renders the same view, which now shows either the
        // updated tweak list or the error message.
        webSudoForbidden(() -> add());
        return INPUT;
    }

    /**
     * Executes the update view of the tweak interface.
     *
     * @return The result VM template view.
     */
    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.POST)
    public String doUpdate() {
        webSudoForbidden(() -> update());
        return INPUT;
    }

    /**
     * Executes the delete view of the tweak interface.
     *
     * @return The result VM template view.
     */
    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.POST)
    public String doDelete() {
        webSudoForbidden(() -> delete());
        return INPUT;
    }

    /**
     * Executes the support file creation of the tweak interface.
     *
     * @return Always {@code null}, as the support file is written directly to the response.
     */
    @SupportedMethods(RequestMethod.GET)
    public String doSupport() {
        webSudoForbidden(() -> support());
        // Null tells webwork that no view is to be rendered, since support() has already written
        // the response body.
        return null;
    }

    private void input() {
    }

    private void add() {
        // stripToNull turns a missing, empty or whitespace-only parameter into null, so "  "
        // counts as missing.
        String key = StringUtils.stripToNull(getHttpRequest().getParameter(KEY_PARAM));
        String value = StringUtils.stripToNull(getHttpRequest().getParameter(VALUE_PARAM));

        // Both key and value are needed; if either is missing, nothing is written to the
        // properties.
        if (key != null && value != null) {
            getLog().debug("Adding key/value pair to tweak: {} = {}", key, value);
            setProperty(key, value);
        } else {
            getLog().debug("Key or Value is considered empty. Tweak will not be added.");

            VerificationStatusBuilder builder = new VerificationStatusBuilder(getSnotifyI18n());
            builder.error();
            builder.title("snotify-tweak-webwork.input.error.missingKeyValue.title");
            // key may be null here and is passed to the message as is.
            builder.message("snotify-tweak-webwork.input.error.missingKeyValue.message", key);

            this.errorMessage = VerificationStatusDisplay.getHtml(builder.build());
            this.key = key;
            this.value = value;
        }
    }

    private void update() {
        String key = StringUtils.stripToNull(getHttpRequest().getParameter(KEY_PARAM));
        String value = StringUtils.stripToNull(getHttpRequest().getParameter(VALUE_PARAM));

        if (key != null && value != null) {
            getLog().debug("Updating key/value pair of tweak: {} = {}", key, value);
            setProperty(key, value);
        } else {
            getLog().debug("Key or Value is considered empty. Tweak will not be updated.");

            VerificationStatusBuilder builder = new VerificationStatusBuilder(getSnotifyI18n());
            builder.error();
            builder.title("snotify-tweak-webwork.input.error.missingKeyValue.title");
            builder.message("snotify-tweak-webwork.input.error.missingKeyValue.message", key);

            // Unlike add, this branch does not copy key and value into the fields, so the form is
            // not refilled.
            this.errorMessage = VerificationStatusDisplay.getHtml(builder.build());
        }
    }

    private void setProperty(String key, String value) {
        // The key must name a known tweak property; for example, "foo" is looked up as
        // "tweak.foo", and an unknown key yields an error instead of a write.
        Optional<EProperty> prop = EProperty.getProperty("tweak." + key);

        if (prop.isPresent()) {
            ((ASnotifyAppProperties) getAppProps()).setAsString(prop.get(), value);

            // Update used tweaks
            Map<String, String> tweaks = getUsedTweaks();
            // setUsedTweaks saves only the keys of this map, so the put makes sure the key appears
            // in TWEAK_OVERVIEW. A key that is already listed stays listed once, so adding an
            // existing tweak acts as an update.
            tweaks.put(key, value);
            setUsedTweaks(tweaks);

            // Show updated
            setShowUpdated(true);
        } else {
            getLog().debug("Key {} does not represent a tweak.", key);

            VerificationStatusBuilder builder = new VerificationStatusBuilder(getSnotifyI18n());
            builder.error();
            builder.title("snotify-tweak-webwork.input.error.notAProperty.title");
            builder.message("snotify-tweak-webwork.input.error.notAProperty.message", key);

            this.errorMessage = VerificationStatusDisplay.getHtml(builder.build());
            this.key = key;
            this.value = value;
        }
    }

    private void delete() {
        String key = StringUtils.stripToNull(getHttpRequest().getParameter(KEY_PARAM));
        // An empty key returns without an error message and without setting the updated flag.
        if (key == null) {
            getLog().debug("Key is considered empty. Tweak will not be removed.");
            return;
        }

        getLog().debug("Removing key from tweaks: {}", key);
        Optional<EProperty> prop = EProperty.getProperty("tweak." + key);

        if (prop.isPresent()) {
            ((ASnotifyAppProperties) getAppProps()).setAsString(prop.get(), null);
        } else {
            getLog().debug("Key {} does not represent a tweak.", key);
        }

        // Update used tweaks
        Map<String, String> tweaks = getUsedTweaks();
        // The key is dropped from the list even if it is not a known tweak. Because getUsedTweaks
        // already skips unknown keys, any such entries vanish from TWEAK_OVERVIEW when it is
        // rewritten here.
        tweaks.remove(key);
        setUsedTweaks(tweaks);

        // Show updated
        setShowUpdated(true);
    }

    private void support() {
        getLog().debug("Creating support file.");
        String data = createSupportData();

        // Content-Length is the UTF-8 byte count rather than data.length(), because characters
        // outside ASCII take more than one byte.
        byte[] contents = data.getBytes(Constants.UTF8_CHARSET);
        HttpServletResponse resp = getHttpResponse();
        // These headers serve the text as an uncached download named snotify-support.txt instead
        // of as a page.
        resp.setHeader("Content-Type", "text/plain; charset=UTF-8");
        resp.setHeader("Content-Length", String.valueOf(contents.length));
        resp.setHeader("Cache-Control", "no-cache");
        resp.setHeader("Pragma", "no-cache");
        resp.setHeader("Expires", "-1");
        resp.setHeader("Content-Disposition", "attachment; filename=\"" + "snotify-support.txt" + "\"");

        try {
            resp.getWriter().append(data);
            resp.getWriter().flush();
        } catch (IOException e) {
            // An IOException is only logged; the headers are already set, and no error message
            // reaches the user.
            getLog().error("Could not create S/Notify support file. Error message: " + e.getMessage(), e);
        }
    }

    private String createSupportData() {
        // The supplier defers the BuildUtilsInfo lookup until SupportBuilder asks for the
        // platform.
        Supplier<String> platform = () -> {
            BuildUtilsInfo buildUtils = ComponentAccessor.getComponent(BuildUtilsInfo.class);
            return "Jira " + buildUtils.getVersion();
        };

        PluginLicenseManager licenseManager = ComponentAccessor.getComponent(PluginLicenseManager.class);

        // Gathers the license id, platform version, application properties and security provider
        // into one text block.
        return SupportBuilder.create()
                             .includeLicenseId(licenseManager)
                             .includePlatform(platform)
                             .includeProperties(getAppProps())
                             .includeSecurityProvider(SecurityUtil.getProvider())
                             .build();
    }

    /**
     * Gets the tweaks which are currently used.
     *
     * @return The currently used tweaks.
     */
    public Collection<Map.Entry<String, String>> getTweakEntries() {
        // The entries come from a TreeMap, so the page lists tweaks sorted by key.
        return getUsedTweaks().entrySet();
    }

    /**
     * Gets the error message of the tweak.
     *
     * @return The error message.
     */
    @HtmlSafe
    public String getErrorMessage() {
        // The annotation lets the HTML that was already built be written out unescaped; "" keeps
        // the template from printing null.
        return this.errorMessage == null ? "" : this.errorMessage;
    }

    private Map<String, String> getUsedTweaks() {
        // A TreeMap keeps keys sorted, which also fixes the order in which setUsedTweaks writes
        // them back.
        Map<String, String> tweaks = new TreeMap<>();
        String tweakString = getAppProps().getUnlimitedString(EProperty.TWEAK_OVERVIEW);

        if (tweakString != null) {
            // The overview holds keys joined by ';', so "a;b" gives the keys a and b. Each value
            // is read fresh from its tweak property rather than from the list.
            for (String tweak : tweakString.split("\\;")) {
                Optional<EProperty> prop = EProperty.getProperty("tweak." + tweak);
                if (prop.isPresent()) {
                    tweaks.put(tweak, ((ASnotifyAppProperties) getAppProps()).getAsString(prop.get()));
                } else {
                    getLog().info("Key {} is not considered a tweak. It will be skipped.", tweak);
                }
            }
        }

        return tweaks;
    }

    private void setUsedTweaks(Map<String, String> tweaks) {
        // An empty map clears TWEAK_OVERVIEW to null instead of storing an empty string.
        if (tweaks == null || tweaks.isEmpty()) {
            getAppProps().setUnlimitedString(EProperty.TWEAK_OVERVIEW, null);
        } else {
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, String> entry : tweaks.entrySet()) {
                builder.append(entry.getKey());
                builder.append(';');
            }
            // Drops the trailing separator, so {a=1, b=2} is stored as "a;b". The map is non-empty
            // here, so there is always a separator to remove.
            builder.deleteCharAt(builder.length() - 1);

            getAppProps().setUnlimitedString(EProperty.TWEAK_OVERVIEW, builder.toString());
        }
    }

    /**
     * Gets the key value which was provided from the user.
     *
     * @return The key from the user.
     */
    public String getKey() {
        // Returning "" instead of null lets the template fill the form field directly.
        return this.key == null ? "" : this.key;
    }

    /**
     * Gets the value value which was provided from the user.
     *
     * @return The value from the user.
     */
    public String getValue() {
        return this.value == null ? "" : this.value;
    }
}
