/*
 * Parses dotted version text into an array of numeric parts and compares versions by that array
 * alone. The constructor keeps leading numbers up to the first part that is not purely digits and
 * then drops trailing zeros. As a result, compareTo, equals and hashCode all work on one canonical
 * form and agree with each other.
 */
package net.brilara.cryptography.version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dotted numeric version such as "1.2.3". A qualifier ("1.2.3-SNAPSHOT",
 * "2.0b") is ignored, and missing parts count as 0, so "1.0" equals "1.0.0" and
 * <code>null</code> equals "0".
 */
public class NormalizedVersion implements Comparable<NormalizedVersion> {

    /**
     * Kept only for toString; equality and ordering ignore it, so "1.0" and "1" are equal but
     * print differently.
     */
    private final String original;

    /** Numeric parts without trailing zeros. */
    private final int[] parts;

    /**
     * @param version
     *            The version text; <code>null</code> counts as 0.
     */
    public NormalizedVersion(final String version) {
        this.original = version;
        final List<Integer> list = new ArrayList<>();
        if (version != null) {
            for (final String part : version.trim().split("\\.")) {
                // Only the leading digits of a part count; a part without any ends the version.
                int end = 0;
                while (end < part.length() && Character.isDigit(part.charAt(end))) {
                    end++;
                }
                if (end == 0) {
                    break;
                }
                // Parts beyond the int range count as Integer.MAX_VALUE.
                list.add((int) Math.min(Integer.MAX_VALUE, Long.parseLong(part.substring(0, Math.min(end, 18)))));
                // Example: "1.2.3-SNAPSHOT" yields 1, 2, then 3 from "3-SNAPSHOT", and the loop
                // stops there.
                if (end < part.length()) {
                    break;
                }
            }
        }
        int size = list.size();
        // Example: "1.0.0" gives [1, 0, 0], which is trimmed to [1].
        while (size > 0 && list.get(size - 1) == 0) {
            size--;
        }
        this.parts = list.subList(0, size).stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * @param major
     *            The major version; the other parts are 0.
     */
    public NormalizedVersion(final int major) {
        this(String.valueOf(major));
    }

    public boolean isLowerThan(final NormalizedVersion other) {
        return compareTo(other) < 0;
    }

    @Override
    public int compareTo(final NormalizedVersion other) {
        // The comparison is lexicographic, and a shorter array that is a prefix sorts first, so
        // [1] ("1.0") is lower than [1, 0, 1]. The other version must not be null.
        return Arrays.compare(parts, other.parts);
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof NormalizedVersion && Arrays.equals(parts, ((NormalizedVersion) obj).parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }

    @Override
    public String toString() {
        return original == null ? "0" : original;
    }
}
