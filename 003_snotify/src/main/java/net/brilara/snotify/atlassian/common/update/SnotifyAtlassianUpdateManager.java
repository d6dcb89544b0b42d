package net.brilara.snotify.atlassian.common.update;

import java.util.Map;
import java.util.TreeMap;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ASnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Update steps that read and rewrite the app's stored properties, run through the version ranges
 * of the parent class.
 */
public class SnotifyAtlassianUpdateManager extends SnotifyUpdateManager {
  private static final Logger log = LoggerFactory.getLogger(SnotifyAtlassianUpdateManager.class);

  private final ISnotifyAppProperties appProps;

  public SnotifyAtlassianUpdateManager(final ISnotifyAppProperties appProps) {
    this.appProps = appProps;

    // The constructor throws, so no instance ever holds null properties.
    if (appProps == null) {
      throw new IllegalArgumentException("App Properties must not be null.");
    }
  }

  /**
   * Updates the used encryption type names ("PREFERED" to "PREFERRED").
   */
  protected void updateEncryptionTypeNames() {
    log.debug("Evaluating update of encryption priority.");
    // The properties must be an ASnotifyAppProperties, or this cast throws ClassCastException.
    final String encPrio = ((ASnotifyAppProperties)getAppProps()).getAsString(EProperty.ENCRYPTION_TYPE_PRIORITY);
    // Running this again does nothing, since "PREFERRED" does not end with "PREFERED". replace
    // changes every occurrence, not only the ending one.
    if (encPrio != null && encPrio.endsWith("PREFERED")) {
      log.info("Updated encryption priority value.");
      final String newEncPrio = encPrio.replace("PREFERED", "PREFERRED");
      ((ASnotifyAppProperties)getAppProps()).setAsString(EProperty.ENCRYPTION_TYPE_PRIORITY, newEncPrio);
    } else {
      log.debug("No update of encryption priority needed.");
    }
  }

  /**
   * Sets the public S/MIME key store type, if a location but no type is configured.
   */
  protected void updatePublicSmimeKeystoreType() {
    log.debug("Evaluating update of public S/MIME key store.");
    // An existing type is never overwritten. Only a location with no type gets "BKS".
    if (getAppProps().hasKey(EProperty.PUBLIC_KEYSTORE_SMIME_LOCATION) && !getAppProps().hasKey(EProperty.PUBLIC_KEYSTORE_SMIME_TYPE)) {
      log.info("Added information about public S/MIME key store. Type: Bouncy Castle Key Store");
      getAppProps().setString(EProperty.PUBLIC_KEYSTORE_SMIME_TYPE, "BKS");
    } else {
      log.debug("No public S/MIME key store configured.");
    }
  }

  /**
   * Adds "no project encryption state" property from the ambiguous project encryption state.
   */
  protected void addNoProjectEncryptionState() {
    log.debug("Evaluating adding of 'no project encryption state'.");
    // Copies the old flag's value into the new property. The old key stays as it was.
    if (getAppProps().hasKey(EProperty.AMBIGUOUS_PROJECT_ENCRYPTION_STATE)) {
      final boolean ambiguous = getAppProps().getBoolean(EProperty.AMBIGUOUS_PROJECT_ENCRYPTION_STATE);
      log.info("Added 'no project encryption state'. New value: {}", ambiguous);
      getAppProps().setBoolean(EProperty.NO_PROJECT_ENCRYPTION_STATE, ambiguous);
    } else {
      log.debug("'No project encryption state' not added.");
    }
  }

  /**
   * Updates "tweak overview" property: from semicolon separated key=value pairs
   * to a semicolon separated list of keys.
   */
  protected void updateTweakOverview() {
    log.debug("Evaluating update of tweak display.");
    // Old form "B=Beta;A=Alpha" becomes "A;B", keys only and sorted. Entries without '=' are
    // dropped, so a value already in key-only form becomes null.
    if (getAppProps().hasKey(EProperty.TWEAK_OVERVIEW)) {
      log.info("Updated tweak overview property.");
      final String overview = createUsedTweaks(getUsedTweaks());
      log.debug("New Overview Tweak: {}", overview);
      getAppProps().setUnlimitedString(EProperty.TWEAK_OVERVIEW, overview);
    } else {
      log.debug("Overview tweak not present.");
    }
  }

  /**
   * Adds opaque signature flag. See {@link EProperty#SIGNING_SMIME_OPAQUE}.
   */
  protected void addOpaqueSignature() {
    log.debug("Evaluating adding of 'S/MIME opaque signing'.");
    if (getAppProps().hasKey(EProperty.TWEAK_SMIME_OPAQUE_SIGN)) {
      final boolean opaque = getAppProps().getBoolean(EProperty.TWEAK_SMIME_OPAQUE_SIGN);
      log.info("Added 'S/MIME opaque signing'. New value: {}", opaque);
      getAppProps().setBoolean(EProperty.SIGNING_SMIME_OPAQUE, opaque);

      // The tweak name and the one separator after it are removed. "A;TWEAK_SMIME_OPAQUE_SIGN;B"
      // becomes "A;B".
      final StringBuilder tweakOverview = new StringBuilder(StringUtils.defaultString(getAppProps().getUnlimitedString(EProperty.TWEAK_OVERVIEW)));
      final int index = tweakOverview.indexOf(EProperty.TWEAK_SMIME_OPAQUE_SIGN.name());
      if (index != -1) {
        // delete clamps an end past the length, so a name at the very end also works.
        tweakOverview.delete(index, index + EProperty.TWEAK_SMIME_OPAQUE_SIGN.name().length() + 1);
        // When the name was last, the separator before it is left behind.
        // "A;TWEAK_SMIME_OPAQUE_SIGN" becomes "A".
        if (tweakOverview.length() > 0 && tweakOverview.charAt(tweakOverview.length() - 1) == ';') {
          tweakOverview.deleteCharAt(tweakOverview.length() - 1);
        }
        // If the opaque tweak was the only entry, the empty result is stored as null.
        getAppProps().setUnlimitedString(EProperty.TWEAK_OVERVIEW, StringUtils.trimToNull(tweakOverview.toString()));
      }
    } else {
      log.debug("'S/MIME opaque signing' not added.");
    }
  }

  /**
   * Returns map with currently used tweaks and their names used for display.
   *
   * @return map with currently used tweaks and their names
   */
  private Map<String, String> getUsedTweaks() {
    // TreeMap gives the sorted key order used by createUsedTweaks. For a duplicate key, the last
    // value wins.
    final Map<String, String> tweaks = new TreeMap<>();
    final String tweakString = getAppProps().getUnlimitedString(EProperty.TWEAK_OVERVIEW);
    log.debug("Old Overview Tweak: {}", tweakString);
    if (tweakString != null) {
      for (final String oneTweak : tweakString.split("\\;")) {
        final String[] keyValue = oneTweak.split("\\=");
        // Only one '=' with text on both sides passes. "A=" splits to one element and "A=b=c" to
        // three, so both are logged and skipped.
        if (keyValue.length == 2) {
          tweaks.put(keyValue[0], keyValue[1]);
        } else {
          log.warn("Unknown key/value format ({}) detected in tweaks: {}", keyValue, tweakString);
        }
      }
    }
    return tweaks;
  }

  /**
   * Creates list of used tweaks used for administration overview.
   *
   * @param tweaks map with tweaks and their appropriate names as displayed
   * @return list of used tweaks or <code>null</code> if none is used
   */
  private String createUsedTweaks(final Map<String, String> tweaks) {
    // Returns null rather than "" so an empty overview clears the property.
    if (tweaks.isEmpty()) {
      return null;
    }
    final StringBuilder builder = new StringBuilder(100);
    for (final String key : tweaks.keySet()) {
      builder.append(key);
      builder.append(';');
    }
    // Drops the trailing ';' left by the loop.
    builder.deleteCharAt(builder.length() - 1);
    return builder.toString();
  }

  public ISnotifyAppProperties getAppProps() {
    return appProps;
  }
}
