/*
 * Stands in for the host type com.atlassian.cache.CacheManager so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.cache;

public interface CacheManager extends CacheFactory {

    /** Null when no cache of that name was made. */
    ManagedCache getManagedCache(String name);
}
