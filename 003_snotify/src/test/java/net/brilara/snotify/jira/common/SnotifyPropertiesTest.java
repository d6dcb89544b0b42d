/*
 * Writes settings through SnotifyAppProperties, SnotifyUserProperties and
 * SnotifyProjectProperties. It reads them back both through those classes and straight from the
 * host's stores under the full key. A full key is the "net.brilara.snotify." prefix followed by
 * the property's relative key. Unreadable or blank stored values read as null or as the property's
 * default, and setting null removes the entry. Each test starts from a reset host, so values never
 * carry over.
 */
package net.brilara.snotify.jira.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import java.util.Random;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.snotify.atlassian.common.Constants;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.enums.EEncryptionFailureBehavior;
import net.brilara.snotify.atlassian.common.enums.EEncryptionTypePriority;
import net.brilara.snotify.atlassian.common.user.AtlassianUser;
import net.brilara.snotify.atlassian.common.user.VirtualUser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.jira.JiraHost;
import stubs.jira.StubProject;
import stubs.jira.StubUser;

/**
 * App, user and project settings through the implementations in jira.common on the stand-in host.
 */
class SnotifyPropertiesTest {

	/**
	 * The raw keys below are written out with this prefix, so renaming an EProperty key or the
	 * prefix makes these checks fail.
	 */
	private static final String PREFIX = "net.brilara.snotify.";

	private final SnotifyAppProperties app = new SnotifyAppProperties(JiraHost.APP_PROPERTIES);

	@BeforeAll
	static void install() {
		JiraHost.install();
	}

	@BeforeEach
	void reset() {
		JiraHost.reset();
	}

	@Test
	void appSettingsOfEachTypeSurviveUnderTheirKeys() {
		app.setString(EProperty.PUBLIC_KEYSERVER_PGP_LOCATION, "hkp://127.0.0.1:11371");
		assertEquals("hkp://127.0.0.1:11371", JiraHost.APP_PROPERTIES.getString(PREFIX + "pgp.keyserverLocation"));
		assertEquals("hkp://127.0.0.1:11371", app.getString(EProperty.PUBLIC_KEYSERVER_PGP_LOCATION));

		// With nothing stored, getBoolean gives the property's default, true, while hasKey stays
		// false. A default is therefore never an entry.
		assertTrue(app.getBoolean(EProperty.ALLOW_PGP_PUBLIC_KEY_OVERWRITE));
		assertFalse(app.hasKey(EProperty.ALLOW_PGP_PUBLIC_KEY_OVERWRITE));
		app.setBoolean(EProperty.ALLOW_PGP_PUBLIC_KEY_OVERWRITE, false);
		// Booleans and longs are kept as their text in a string entry, for example "false" and
		// "1234567890123".
		assertEquals("false", JiraHost.APP_PROPERTIES.getString(PREFIX + "pgp.key.allowUserOverwrite"));
		assertFalse(app.getBoolean(EProperty.ALLOW_PGP_PUBLIC_KEY_OVERWRITE));

		app.setLong(EProperty.EXPIRE_KEYS_PUBLIC_TIMESTAMP, 1234567890123L);
		assertEquals("1234567890123", JiraHost.APP_PROPERTIES.getString(PREFIX + "mailer.expireKeys.timeStamp"));
		assertEquals(1234567890123L, app.getLong(EProperty.EXPIRE_KEYS_PUBLIC_TIMESTAMP));
		// Setting a long to null removes the entry rather than storing an empty value, as hasKey
		// shows.
		app.setLong(EProperty.EXPIRE_KEYS_PUBLIC_TIMESTAMP, null);
		assertNull(app.getLong(EProperty.EXPIRE_KEYS_PUBLIC_TIMESTAMP));
		assertFalse(app.hasKey(EProperty.EXPIRE_KEYS_PUBLIC_TIMESTAMP));

		// An unset ENCRYPTION_TYPE_PRIORITY reads as SMIME_PREFERRED. setAsString stores the
		// constant's name, which getEnum and getAsString both read back.
		assertEquals(EEncryptionTypePriority.SMIME_PREFERRED, app.getEnum(EProperty.ENCRYPTION_TYPE_PRIORITY, EEncryptionTypePriority.class));
		app.setAsString(EProperty.ENCRYPTION_TYPE_PRIORITY, "PGP_ONLY");
		assertEquals(EEncryptionTypePriority.PGP_ONLY, app.getEnum(EProperty.ENCRYPTION_TYPE_PRIORITY, EEncryptionTypePriority.class));
		assertEquals("PGP_ONLY", app.getAsString(EProperty.ENCRYPTION_TYPE_PRIORITY));

		// The accented characters check that the password comes back unchanged, character for
		// character.
		app.setPassword(EProperty.PRIVATE_PGP_KEY_PASSWORD, "s\u00e9cret p\u00e4ss".toCharArray());
		assertArrayEquals("s\u00e9cret p\u00e4ss".toCharArray(), app.getPassword(EProperty.PRIVATE_PGP_KEY_PASSWORD));

		String overview = "x".repeat(1000);
		app.setUnlimitedString(EProperty.TWEAK_OVERVIEW, overview);
		// The value is read back with getText, so setUnlimitedString stores it as a text entry
		// rather than a string entry.
		assertEquals(overview, JiraHost.APP_PROPERTIES.getText(EProperty.TWEAK_OVERVIEW.getKey()));
		assertEquals(overview, app.getUnlimitedString(EProperty.TWEAK_OVERVIEW));
		assertTrue(app.hasKey(EProperty.TWEAK_OVERVIEW));
	}

	@Test
	void unreadableAppValuesReadAsAbsentOrDefault() {
		// These values are written straight into the host store, bypassing the typed setters that
		// would reject them.
		JiraHost.APP_PROPERTIES.setString(EProperty.TWEAK_URL_CONNECTION_TIMEOUT.getKey(), "soon");
		// "soon" is not a number, so getLong gives null rather than throwing.
		assertNull(app.getLong(EProperty.TWEAK_URL_CONNECTION_TIMEOUT));

		JiraHost.APP_PROPERTIES.setString(EProperty.ENCRYPTION_FAILURE_BEHAVIOR.getKey(), "NONSENSE");
		// An unknown constant name falls back to the property's default, ALLOW.
		assertEquals(EEncryptionFailureBehavior.ALLOW, app.getEnum(EProperty.ENCRYPTION_FAILURE_BEHAVIOR, EEncryptionFailureBehavior.class));

		// Stored but unreadable: the key managers tell this apart from "absent" through hasKey.
		JiraHost.APP_PROPERTIES.setString(EProperty.PRIVATE_SMIME_KEY_PASSWORD.getKey(), "%%%");
		assertNull(app.getPassword(EProperty.PRIVATE_SMIME_KEY_PASSWORD));
		assertTrue(app.hasKey(EProperty.PRIVATE_SMIME_KEY_PASSWORD));

		// A blank string reads as null, so a setting that holds only whitespace counts as unset.
		app.setString(EProperty.WHITELIST_USER_GROUP, "  ");
		assertNull(app.getString(EProperty.WHITELIST_USER_GROUP));
	}

	@Test
	void tweakKeysReachExactlyTheTweaks() {
		for (EProperty prop : EProperty.values()) {
			// Every full key begins with Constants.PREFIX_PROP. Stripping it leaves the relative
			// key that getProperty resolves.
			String relativeKey = prop.getKey().substring(Constants.PREFIX_PROP.length());
			// TWEAK_OVERVIEW is the one TWEAK_ constant whose key lies outside "tweak.". The loop
			// therefore checks that a key starts with "tweak." exactly when its constant is a
			// tweak, and that each relative key maps back to its own constant.
			boolean tweak = prop.name().startsWith("TWEAK_") && prop != EProperty.TWEAK_OVERVIEW;
			assertEquals(tweak, relativeKey.startsWith("tweak."), prop.name());
			assertEquals(Optional.of(prop), EProperty.getProperty(relativeKey));
		}
		// An unknown relative key gives an empty Optional rather than null or an exception.
		assertEquals(Optional.empty(), EProperty.getProperty("tweak.noSuchTweak"));
	}

	@Test
	void userSettingsArePerUser() throws Exception {
		StubUser alice = JiraHost.USERS.add(new StubUser("alice", "Alice", "alice@example.org"));
		StubUser bob = JiraHost.USERS.add(new StubUser("bob", "Bob", "bob@example.org"));
		SnotifyUserProperties props = new SnotifyUserProperties(JiraHost.USERS);
		JiraUser a = new JiraUser(alice);
		JiraUser b = new JiraUser(bob);
		// Longer than a short string entry once encoded.
		byte[] cert = new byte[600];
		// The fixed seed makes the 600 bytes the same on every run.
		new Random(1).nextBytes(cert);

		props.setBytes(EProperty.EMAIL_SMIME_CERT, cert, a);
		props.setLong(EProperty.EMAIL_SMIME_TIME_STAMP, 42L, a);
		props.setEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, EKeySource.USER, a);

		assertArrayEquals(cert, props.getBytes(EProperty.EMAIL_SMIME_CERT, a));
		assertEquals(42L, props.getLong(EProperty.EMAIL_SMIME_TIME_STAMP, a));
		assertEquals(EKeySource.USER, props.getEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, EKeySource.class, a));
		// An enum is stored in the user's own property set under the constant's name, here "USER".
		assertEquals("USER", JiraHost.USERS.getPropertySet(alice).getString(PREFIX + "email.smime.keySource"));
		// Nothing is stored for bob, so every typed getter returns null for him.
		assertNull(props.getBytes(EProperty.EMAIL_SMIME_CERT, b));
		assertNull(props.getLong(EProperty.EMAIL_SMIME_TIME_STAMP, b));
		assertNull(props.getEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, EKeySource.class, b));

		// The directory user of the same account reads the same settings.
		assertArrayEquals(cert, props.getBytes(EProperty.EMAIL_SMIME_CERT, new AtlassianUser(alice)));
		// A user known only by address has none.
		assertNull(props.getBytes(EProperty.EMAIL_SMIME_CERT, new VirtualUser("alice@example.org")));

		// Setting null removes the values: the enum reads null, and the byte entry is gone
		// entirely.
		props.setEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, null, a);
		props.setBytes(EProperty.EMAIL_SMIME_CERT, null, a);
		assertNull(props.getEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, EKeySource.class, a));
		assertFalse(props.hasKey(EProperty.EMAIL_SMIME_CERT, a));
	}

	@Test
	void projectSwitchIsPerProject() {
		StubUser lead = JiraHost.USERS.add(new StubUser("lead", "Lead", "lead@example.org"));
		JiraHost.PROJECTS.add(new StubProject("ONE", lead));
		JiraHost.PROJECTS.add(new StubProject("TWO", lead));
		// Projects are addressed by their key, "ONE" or "TWO", and both share the same lead.
		SnotifyProjectProperties props = new SnotifyProjectProperties(JiraHost.PROJECTS, JiraHost.AUTH);

		props.setBoolean(EProperty.PROJECT_ENABLE_ENCRYPTION, true, "ONE");
		assertTrue(props.getBoolean(EProperty.PROJECT_ENABLE_ENCRYPTION, false, "ONE"));
		// For a project with nothing stored, getBoolean returns the caller's default, first false
		// and then true.
		assertFalse(props.getBoolean(EProperty.PROJECT_ENABLE_ENCRYPTION, false, "TWO"));
		assertTrue(props.getBoolean(EProperty.PROJECT_ENABLE_ENCRYPTION, true, "TWO"));

		props.setBoolean(EProperty.PROJECT_ENABLE_ENCRYPTION, false, "ONE");
		// A stored false is a real value, so it overrides a default of true.
		assertFalse(props.getBoolean(EProperty.PROJECT_ENABLE_ENCRYPTION, true, "ONE"));

		// An unknown project stores nothing and reads the caller's default.
		props.setBoolean(EProperty.PROJECT_ENABLE_ENCRYPTION, true, "NONE");
		assertFalse(props.getBoolean(EProperty.PROJECT_ENABLE_ENCRYPTION, false, "NONE"));
	}
}
