/*
 * Checks equality and ordering in NormalizedVersion. Missing trailing parts and a qualifier such
 * as "-SNAPSHOT" do not change equality or the hash code, and a null string equals the int version
 * 0. Parts compare as numbers rather than as text. A TreeMap then uses that ordering as its key
 * order.
 */
package net.brilara.cryptography.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class NormalizedVersionTest {

    @Test
    void missingPartsAndQualifiersAreIgnoredForEquality() {
        assertEquals(new NormalizedVersion("1.0"), new NormalizedVersion("1.0.0"));
        assertEquals(new NormalizedVersion("1.0").hashCode(), new NormalizedVersion("1.0.0").hashCode());
        assertEquals(new NormalizedVersion("2.1.3"), new NormalizedVersion("2.1.3-SNAPSHOT"));
        assertEquals(new NormalizedVersion((String) null), new NormalizedVersion(0));
        assertFalse(new NormalizedVersion("1.0.1").equals(new NormalizedVersion("1.0")));
    }

    @Test
    void partsCompareNumerically() {
        assertTrue(new NormalizedVersion("1.2").isLowerThan(new NormalizedVersion("1.10")));
        assertTrue(new NormalizedVersion("1.9.9").isLowerThan(new NormalizedVersion("2")));
        assertFalse(new NormalizedVersion("1.0.0").isLowerThan(new NormalizedVersion("1")));
        // The int constructor gives a version above 999.9, and the zero version lies below 0.0.1.
        assertTrue(new NormalizedVersion("999.9").isLowerThan(new NormalizedVersion(Integer.MAX_VALUE)));
        assertTrue(new NormalizedVersion(0).isLowerThan(new NormalizedVersion("0.0.1")));

        final TreeMap<NormalizedVersion, String> map = new TreeMap<>();
        for (final String v : List.of("3.0", "1.10", "1.2", "1.2.0")) {
            map.put(new NormalizedVersion(v), v);
        }
        // "1.2" and "1.2.0" are equal keys, so the second put keeps the first key and replaces its
        // value with "1.2.0". "1.10" sorts after it because 10 > 2.
        assertEquals(List.of("1.2.0", "1.10", "3.0"), List.copyOf(map.values()));
    }
}
