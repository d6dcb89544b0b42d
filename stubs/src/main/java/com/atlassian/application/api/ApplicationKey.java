/*
 * Stands in for the host type com.atlassian.application.api.ApplicationKey so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.application.api;

import java.util.Objects;

/** The key of an application installed in the host (e.g. a service desk). */
public final class ApplicationKey {

    private final String key;

    private ApplicationKey(String key) {
        this.key = Objects.requireNonNull(key, "key");
    }

    public static ApplicationKey valueOf(String key) {
        // Any non-null key passes; the host's valueOf rejects keys of invalid form.
        return new ApplicationKey(key);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ApplicationKey other && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
