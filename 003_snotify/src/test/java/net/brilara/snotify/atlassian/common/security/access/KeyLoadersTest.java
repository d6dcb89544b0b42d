/*
 * Covers four loaders. The user-key loaders read a certificate or PGP ring from a JiraUser's
 * properties through SnotifyUserProperties. The cache loaders read them from a cache keyed by
 * email address. Each loader must report NOT_FOUND when nothing is stored, return a valid key with
 * the right source when data is present, and report ERROR when the stored data cannot be used. The
 * certificate and the ring are built once for the class. The host is reset and alice added again
 * before each test, so no properties carry over from one test to the next.
 */
package net.brilara.snotify.atlassian.common.security.access;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.cert.X509Certificate;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.security.access.pgp.PgpCacheLoader;
import net.brilara.snotify.atlassian.common.security.access.pgp.PgpUserKeyLoader;
import net.brilara.snotify.atlassian.common.security.access.smime.SmimeCacheLoader;
import net.brilara.snotify.atlassian.common.security.access.smime.SmimeUserKeyLoader;
import net.brilara.snotify.jira.common.JiraUser;
import net.brilara.snotify.jira.common.SnotifyUserProperties;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.common.StubCache;
import stubs.jira.JiraHost;
import stubs.jira.StubUser;

/**
 * The user-key loaders read what the mailer and the GUI store in the user properties; the cache
 * loaders read what the incoming-mail handler caches for users still to be created.
 */
class KeyLoadersTest {

	/**
	 * The same address goes into the certificate, the ring's user ID and the user, so every loader
	 * has a key that matches its recipient.
	 */
	private static final String EMAIL = "alice@example.org";
	private static X509Certificate cert;
	private static PGPPublicKeyRing ring;

	private final SnotifyUserProperties props = new SnotifyUserProperties(JiraHost.USERS);
	private JiraUser user;

	@BeforeAll
	static void keys() throws Exception {
		JiraHost.install();
		cert = TestKeys.smimeCert(EMAIL).cert();
		ring = TestKeys.pgpKeyRing(EMAIL, "pw".toCharArray()).pub();
	}

	@BeforeEach
	void reset() {
		JiraHost.reset();
		// Because reset runs first, each test starts with an alice who has no stored properties,
		// which the NOT_FOUND checks rely on.
		user = new JiraUser(JiraHost.USERS.add(new StubUser("alice", "Alice", EMAIL)));
	}

	@Test
	void userKeyLoadersReturnStoredKeyOrReportMissingOne() throws Exception {
		assertEquals(EKeyValidity.NOT_FOUND, new SmimeUserKeyLoader(props).loadKey(user).getKeyValidity());
		assertEquals(EKeyValidity.NOT_FOUND, new PgpUserKeyLoader(props).loadKey(user).getKeyValidity());

		// The certificate is stored as its encoded bytes, next to a source that the loader hands
		// back with the key.
		props.setBytes(EProperty.EMAIL_SMIME_CERT, cert.getEncoded(), user);
		props.setEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, EKeySource.USER, user);
		SmimeEncryptionKey smime = new SmimeUserKeyLoader(props).loadKey(user);
		assertTrue(smime.isValid());
		assertEquals(cert, smime.getKey());
		assertEquals(EKeySource.USER, smime.getKeySource());

		// Stored as the GUI stores an upload: the whole data plus the ID of the chosen encryption key.
		PgpEncryptionKey stored = new PgpEncryptionKey(ring, EMAIL);
		props.setBytes(EProperty.EMAIL_PGP_KEY, stored.getEncoded(), user);
		// The stored key ID picks the encryption key out of the stored ring. It must be the ID
		// that PgpEncryptionKey chose, or the load fails, as shown further down.
		props.setLong(EProperty.EMAIL_PGP_KEY_ID, stored.getKey().getKeyID(), user);
		// The PGP source is EMAIL, while the S/MIME source is USER. This shows that each loader
		// returns the stored source rather than a fixed one.
		props.setEnum(EProperty.EMAIL_PGP_KEY_SOURCE, EKeySource.EMAIL, user);
		PgpEncryptionKey pgp = new PgpUserKeyLoader(props).loadKey(user);
		assertTrue(pgp.isValid());
		assertEquals(stored.getKey().getKeyID(), pgp.getKey().getKeyID());
		assertEquals(EKeySource.EMAIL, pgp.getKeySource());

		// An ID no stored ring holds, and bytes that are no certificate, are errors, not absence.
		props.setLong(EProperty.EMAIL_PGP_KEY_ID, 42L, user);
		// The ring bytes are still present and readable, so the ERROR comes from the unknown ID 42
		// alone.
		assertEquals(EKeyValidity.ERROR, new PgpUserKeyLoader(props).loadKey(user).getKeyValidity());
		props.setBytes(EProperty.EMAIL_SMIME_CERT, new byte[] { 1, 2, 3 }, user);
		assertEquals(EKeyValidity.ERROR, new SmimeUserKeyLoader(props).loadKey(user).getKeyValidity());
	}

	@Test
	void cacheLoadersReturnCachedKeyOrReportMissingOne() throws Exception {
		// Both caches are keyed by address. Certificates are held as objects and PGP rings as
		// encoded bytes, so only the PGP loader parses what it reads.
		StubCache<String, X509Certificate> certs = new StubCache<>("certs");
		StubCache<String, byte[]> rings = new StubCache<>("rings");
		SmimeCacheLoader smimeLoader = new SmimeCacheLoader(certs);
		PgpCacheLoader pgpLoader = new PgpCacheLoader(rings);
		assertEquals(EKeyValidity.NOT_FOUND, smimeLoader.loadKey(EMAIL).getKeyValidity());
		assertEquals(EKeyValidity.NOT_FOUND, pgpLoader.loadKey(EMAIL).getKeyValidity());

		certs.put(EMAIL, cert);
		rings.put(EMAIL, new PgpEncryptionKey(ring, EMAIL).getEncoded());
		SmimeEncryptionKey smime = smimeLoader.loadKey(EMAIL);
		PgpEncryptionKey pgp = pgpLoader.loadKey(EMAIL);
		assertTrue(smime.isValid());
		// Keys from the cache carry source EMAIL, although no source was stored with them.
		assertEquals(EKeySource.EMAIL, smime.getKeySource());
		assertTrue(pgp.isValid());
		// Comparing whole encodings checks that the entire ring survives the round trip through
		// bytes, not just its encryption key.
		assertArrayEquals(ring.getEncoded(), pgp.getKeyRing().getEncoded());
		assertEquals(EKeySource.EMAIL, pgp.getKeySource());

		// Bytes that are not a ring give ERROR, unlike the NOT_FOUND for an empty entry.
		rings.put(EMAIL, new byte[] { 1, 2, 3 });
		assertEquals(EKeyValidity.ERROR, pgpLoader.loadKey(EMAIL).getKeyValidity());

		// clear removes the address from the cache underneath, as the null reads show.
		smimeLoader.clear(EMAIL);
		pgpLoader.clear(EMAIL);
		assertNull(certs.get(EMAIL));
		assertNull(rings.get(EMAIL));
	}
}
