/*
 * Stands in for the host type com.atlassian.cache.ManagedCache so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.cache;

import java.util.SortedMap;

public interface ManagedCache {

    SortedMap<String, Long> getStatistics();

    void clear();
}
