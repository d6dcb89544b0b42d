/*
 * Runs update steps registered under versions for every version above an old one and up to a new
 * one. Steps are registered with add into a sorted map. update turns a null old version into 0 and
 * a null new version into Integer.MAX_VALUE, and calls initialize once per instance. It then runs
 * the matching steps in ascending version order, and in registration order within one version.
 */
package net.brilara.snotify.atlassian.common.update;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

import net.brilara.cryptography.version.NormalizedVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnotifyUpdateManager implements ISnotifyUpdateManager {
  /**
   * The lower bound is exclusive and the upper bound inclusive: from 1.0 to 2.0, steps at 2.0 run
   * and steps at 1.0 do not.
   */
  protected static final boolean isInRange(final NormalizedVersion version, final NormalizedVersion lowerVersion, final NormalizedVersion upperVersion) {
    return lowerVersion.isLowerThan(version) && !upperVersion.isLowerThan(version);
  }

  private static final Logger log = LoggerFactory.getLogger(SnotifyUpdateManager.class);

  private final SortedMap<NormalizedVersion, List<Runnable>> updater = new TreeMap<>();
  /**
   * Set only after initialize returns, so a throwing initialize is retried on the next update.
   */
  private boolean init;

  @Override
  public void update(final NormalizedVersion oldVersion, final NormalizedVersion newVersion) {
    log.debug("Updating from {} to {}", oldVersion, newVersion);

    NormalizedVersion oV = oldVersion;
    if (oV == null) {
      oV = new NormalizedVersion(0);
    }

    NormalizedVersion nV = newVersion;
    if (nV == null) {
      nV = new NormalizedVersion(Integer.MAX_VALUE);
    }

    // Equal or downgrading versions do nothing, and do not even trigger initialize.
    if (oV.isLowerThan(nV)) {
      if (!init) {
        initialize();
        init = true;
      }

      if (!updater.isEmpty()) {
        process(oV, nV);
      }
    }
  }

  /**
   * Initializes update manager.
   */
  protected void initialize() {
    log.debug("Initializing update manager.");
  }

  /**
   * Processes actual update.
   *
   * @param oldVersion old version
   * @param newVersion new version
   */
  private void process(final NormalizedVersion oldVersion, final NormalizedVersion newVersion) {
    log.info("Starting update of S/Notify to version {}.", newVersion);

    for (final Map.Entry<NormalizedVersion, List<Runnable>> entry : updater.entrySet()) {
      final NormalizedVersion version = entry.getKey();
      if (isInRange(version, oldVersion, newVersion)) {
        for (final Runnable runnable : entry.getValue()) {
          try {
            runnable.run();
          } catch (final Exception e) {
            log.error("Update process failed. Error message: " + e.getMessage(), e);
          }
        }
      }
    }

    log.info("Update of S/Notify to version {} finished.", newVersion);
  }

  public void add(final NormalizedVersion version, final Runnable runnable) {
    Objects.requireNonNull(version);
    Objects.requireNonNull(runnable);
    List<Runnable> list = updater.get(version);
    if (list == null) {
      list = new ArrayList<>();
      updater.put(version, list);
    }
    list.add(runnable);
  }

  public void add(final String version, final Runnable runnable) {
    Objects.requireNonNull(version);
    add(new NormalizedVersion(version), runnable);
  }
}
