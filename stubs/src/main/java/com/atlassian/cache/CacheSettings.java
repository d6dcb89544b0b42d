/*
 * Stands in for the host type com.atlassian.cache.CacheSettings so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.cache;

/** Settings of a cache, made by {@link CacheSettingsBuilder}. */
public interface CacheSettings {
}
