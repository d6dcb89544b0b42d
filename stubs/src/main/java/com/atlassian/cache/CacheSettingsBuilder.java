/*
 * Stands in for the host type com.atlassian.cache.CacheSettingsBuilder so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {

    private Long expireAfterAccessMillis;
    private boolean remote;
    private boolean replicateAsynchronously;
    private boolean replicateViaCopy;
    private boolean statisticsEnabled;
    private boolean unflushable;

    public CacheSettingsBuilder expireAfterAccess(long expireAfter, TimeUnit timeUnit) {
        this.expireAfterAccessMillis = timeUnit.toMillis(expireAfter);
        return this;
    }

    public CacheSettingsBuilder remote() {
        this.remote = true;
        return this;
    }

    public CacheSettingsBuilder replicateAsynchronously() {
        this.replicateAsynchronously = true;
        return this;
    }

    public CacheSettingsBuilder replicateViaCopy() {
        this.replicateViaCopy = true;
        return this;
    }

    public CacheSettingsBuilder statisticsEnabled() {
        this.statisticsEnabled = true;
        return this;
    }

    public CacheSettingsBuilder unflushable() {
        this.unflushable = true;
        return this;
    }

    /** The recorded settings; their {@code toString} lists them. */
    public CacheSettings build() {
        // The host's build gives settings with getters for each choice; these settings keep the
        // choices only as this text.
        String text = "CacheSettings[expireAfterAccess=" + expireAfterAccessMillis + "ms, remote=" + remote
                + ", replicateAsynchronously=" + replicateAsynchronously + ", replicateViaCopy=" + replicateViaCopy
                + ", statisticsEnabled=" + statisticsEnabled + ", unflushable=" + unflushable + "]";
        return new CacheSettings() {
            @Override
            public String toString() {
                return text;
            }
        };
    }
}
