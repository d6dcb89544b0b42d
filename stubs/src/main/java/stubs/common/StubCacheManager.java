/*
 * Stand-in support (no host type): the host's cache manager and cache factory (one object for both).
 */
package stubs.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.ManagedCache;

/** One cache per name, made on first use. */
public class StubCacheManager implements CacheManager {

    private final Map<String, StubCache<?, ?>> caches = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name) {
        return (Cache<K, V>) caches.computeIfAbsent(name, StubCache::new);
    }

    /** The loader, if not null, serves later misses; the settings change nothing here. */
    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        StubCache<K, V> cache = (StubCache<K, V>) caches.computeIfAbsent(name, StubCache::new);
        if (loader != null) {
            cache.setLoader(loader);
        }
        return cache;
    }

    @Override
    public ManagedCache getManagedCache(String name) {
        return caches.get(name);
    }

    /** Empties every cache; the cache objects stay, as code may hold them. */
    public void clear() {
        caches.values().forEach(StubCache::clear);
    }
}
