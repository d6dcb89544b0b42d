/*
 * Ranks each key source as an int and compares the ranks, so sorting with it puts preferred
 * sources first.
 */
package net.brilara.snotify.atlassian.common;

import java.util.Comparator;

import net.brilara.cryptography.enums.EKeySource;

/**
 * Orders key sources by preference, most preferred first: USER, EMAIL, KEYSTORE, STANDARD_LDAP,
 * ATLASSIAN_DIRECTORY, KEYSERVER, then the other sources in declaration order, null last. The order
 * is total, so it can key a sorted map.
 */
public class KeySourceComperator implements Comparator<EKeySource> {

	private static final EKeySource[] PREFERRED = { EKeySource.USER, EKeySource.EMAIL, EKeySource.KEYSTORE,
		EKeySource.STANDARD_LDAP, EKeySource.ATLASSIAN_DIRECTORY, EKeySource.KEYSERVER };

	@Override
	public int compare(EKeySource source1, EKeySource source2) {
		return Integer.compare(rank(source1), rank(source2));
	}

	private static int rank(EKeySource source) {
		if (source == null) {
			return Integer.MAX_VALUE;
		}
		for (int i = 0; i < PREFERRED.length; i++) {
			if (PREFERRED[i] == source) {
				return i;
			}
		}
		// Non-preferred ranks start after the last preferred index, 5, so they never tie with
		// preferred ones; a source with ordinal 3 that is not in PREFERRED ranks 6 + 3 = 9.
		return PREFERRED.length + source.ordinal();
	}
}
