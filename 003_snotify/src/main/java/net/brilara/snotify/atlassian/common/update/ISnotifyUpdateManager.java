package net.brilara.snotify.atlassian.common.update;

import net.brilara.cryptography.version.NormalizedVersion;

@FunctionalInterface
public interface ISnotifyUpdateManager {
  /**
   * Update from old to new version. If <tt>oldVersion</tt> is <code>null</code>,
   * a clean install is assumed. If <tt>newVersion</tt> is <code>null</code>,
   * every possible update is done, no matter what the current running version is.
   *
   * @param oldVersion old version, or <code>null</code>
   * @param newVersion new version, or <code>null</code>
   */
  void update(NormalizedVersion oldVersion, NormalizedVersion newVersion);

  /**
   * Update from old to new version. If <tt>oldVersion</tt> is <code>null</code>,
   * a clean install is assumed. If <tt>newVersion</tt> is <code>null</code>,
   * every possible update is done, no matter what the current running version is.
   *
   * @param oldVersion old version, or <code>null</code>
   * @param newVersion new version, or <code>null</code>
   */
  default void update(String oldVersion, String newVersion) {
    // Null strings stay null so the clean-install and update-everything rules still apply; other
    // strings are parsed by NormalizedVersion.
    update(oldVersion == null ? null : new NormalizedVersion(oldVersion), newVersion == null ? null : new NormalizedVersion(newVersion));
  }
}
