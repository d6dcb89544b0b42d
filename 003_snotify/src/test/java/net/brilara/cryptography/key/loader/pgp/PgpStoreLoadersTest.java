/*
 * Checks the PGP loaders that read from key rings held in memory. Alice's ring is made once with
 * the password "secret" and wrapped in a public and a secret ring collection. Loaders keyed by
 * address (public store, sign store, key box) and loaders keyed by key ID (decryption, validation)
 * must return VALID with source KEYSTORE on a hit, NOT_FOUND on a miss, and ERROR when a wrong
 * password keeps the secret key locked. For the key box loader the test writes a GnuPG key box
 * file byte by byte and reads it back through PgpUtil.loadKeyBox.
 */
package net.brilara.cryptography.key.loader.pgp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.cryptography.key.loader.KeyLoaderTransformer;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Loaders reading PGP keys from key rings in memory: found, NOT_FOUND, and ERROR for a wrong password. */
class PgpStoreLoadersTest {

    /**
     * Used both to lock Alice's secret keys and to open them again in the loaders.
     */
    private static final char[] PW = "secret".toCharArray();
    private static TestKeys.Pgp alice;
    private static PGPPublicKeyRingCollection pub;
    private static PGPSecretKeyRingCollection sec;

    @BeforeAll
    static void keys() throws Exception {
        alice = TestKeys.pgpKeyRing("alice@example.org", PW);
        pub = new PGPPublicKeyRingCollection(List.of(alice.pub()));
        sec = new PGPSecretKeyRingCollection(List.of(alice.secret()));
    }

    /**
     * Relies on the ring order from TestKeys: the master comes first and the single sub key
     * second; a ring without a sub key would throw NoSuchElementException.
     */
    private static long subKeyId() {
        final Iterator<PGPPublicKey> keys = alice.pub().getPublicKeys();
        keys.next();
        return keys.next().getKeyID();
    }

    private static void assertKey(final EKeyValidity validity, final ICryptographyKey<?> key) {
        // key::toString is only called when the assertion fails, so the message is built on
        // demand.
        assertEquals(validity, key.getKeyValidity(), key::toString);
        // Key and source are only checked for VALID; NOT_FOUND and ERROR keys are only checked for
        // their validity.
        if (validity == EKeyValidity.VALID) {
            assertNotNull(key.getKey());
            assertEquals(EKeySource.KEYSTORE, key.getKeySource());
        }
    }

    @Test
    void publicStoreFindsEncryptionSubKeyByEmail() {
        final PgpPublicKeyStoreLoader loader = new PgpPublicKeyStoreLoader(pub);
        assertKey(EKeyValidity.VALID, loader.loadKey("Alice@example.org"));
        // A lookup by address returns the encryption sub key, not the master key.
        assertEquals(subKeyId(), loader.loadKey("alice@example.org").getKey().getKeyID());
        assertKey(EKeyValidity.NOT_FOUND, loader.loadKey("carol@example.org"));

        // a loader keyed by another type, as the key managers use it
        final IKeyLoader<?, TestKeys.Smime> byUser = KeyLoaderTransformer.create(loader, u -> "alice@example.org");
        assertKey(EKeyValidity.VALID, byUser.loadKey(null));
        // The transformed loader reports the same source as the loader it wraps.
        assertEquals(EKeySource.KEYSTORE, byUser.getKeySource());
    }

    @Test
    void signStoreNeedsTheRightPassword() {
        assertKey(EKeyValidity.VALID, new PgpSignKeyStoreLoader(sec, PW).loadKey("alice@example.org"));
        assertKey(EKeyValidity.NOT_FOUND, new PgpSignKeyStoreLoader(sec, PW).loadKey("carol@example.org"));
        // The right password with an unknown address gives NOT_FOUND, while a wrong password for a
        // known address gives ERROR, not an exception.
        assertKey(EKeyValidity.ERROR, new PgpSignKeyStoreLoader(sec, "wrong".toCharArray()).loadKey("alice@example.org"));
    }

    @Test
    void decryptionStoreFindsKeyById() {
        // The decryption store is looked up by the sub key's ID, because the sub key is the one
        // that encrypts.
        assertKey(EKeyValidity.VALID, new PgpDecryptionKeyStoreLoader(sec, PW).loadKey(subKeyId()));
        // 42 is taken as an ID the generated ring does not hold.
        assertKey(EKeyValidity.NOT_FOUND, new PgpDecryptionKeyStoreLoader(sec, PW).loadKey(42L));
        assertKey(EKeyValidity.ERROR, new PgpDecryptionKeyStoreLoader(sec, "wrong".toCharArray()).loadKey(subKeyId()));
    }

    @Test
    void validationStoreFindsKeyById() {
        final PgpValidationKeyStoreLoader loader = new PgpValidationKeyStoreLoader(pub);
        // Signatures are checked against the master key, so the validation store is looked up by
        // the master's ID.
        assertKey(EKeyValidity.VALID, loader.loadKey(alice.pub().getPublicKey().getKeyID()));
        assertKey(EKeyValidity.NOT_FOUND, loader.loadKey(42L));
    }

    @Test
    void keyBoxFindsKeyByEmail() throws Exception {
        final PgpKeyBoxLoader loader = new PgpKeyBoxLoader(PgpUtil.loadKeyBox(new ByteArrayInputStream(keyBox(alice.pub()))));
        assertKey(EKeyValidity.VALID, loader.loadKey("alice@example.org"));
        assertKey(EKeyValidity.NOT_FOUND, loader.loadKey("carol@example.org"));
    }

    /** A GnuPG key box file (header blob, one OpenPGP blob with version 4 fingerprints). */
    private static byte[] keyBox(final PGPPublicKeyRing ring) throws Exception {
        // The header blob is 32 bytes: a 4-byte length, blob type 1, version 1, two flag bytes,
        // the magic "KBXf", and 20 zero bytes.
        final ByteArrayOutputStream file = new ByteArrayOutputStream();
        final DataOutputStream header = new DataOutputStream(file);
        header.writeInt(32);
        header.write(new byte[] { 1, 1, 0, 0, 'K', 'B', 'X', 'f' });
        header.write(new byte[20]);

        final List<PGPPublicKey> keys = new ArrayList<>();
        ring.getPublicKeys().forEachRemaining(keys::add);
        final byte[] keyBlock = ring.getEncoded();
        // Key info starts at blob offset 20, after length (4), type, version and flags (4), key
        // block offset (4), key block length (4), key count (2) and entry size (2).
        final int keyInfoStart = 20;
        // Each key takes 28 bytes (20-byte fingerprint, 4-byte key ID offset, 4 bytes of flags and
        // reserved space), followed by 30 bytes of serial, user ID, signature and trust fields;
        // with two keys the key block starts at 20 + 56 + 30 = 106.
        final int infoEnd = keyInfoStart + 28 * keys.size() + 30;
        final ByteArrayOutputStream blobBytes = new ByteArrayOutputStream();
        final DataOutputStream blob = new DataOutputStream(blobBytes);
        // The blob length counts the info part, the key block and the 20-byte SHA-1 checksum at
        // the end.
        blob.writeInt(infoEnd + keyBlock.length + 20);
        // Blob type 2 marks an OpenPGP blob, followed by version 1 and two zero flag bytes.
        blob.write(new byte[] { 2, 1, 0, 0 });
        // The key block offset is counted from the start of the blob and points right after the
        // info part.
        blob.writeInt(infoEnd);
        blob.writeInt(keyBlock.length);
        blob.writeShort(keys.size());
        blob.writeShort(28);
        for (int k = 0; k < keys.size(); k++) {
            // A version 4 fingerprint is 20 bytes, which matches the fixed 28-byte entry size.
            blob.write(keys.get(k).getFingerprint());
            // Points 12 bytes into this key's fingerprint, where its last 8 bytes, the version 4
            // key ID, begin; for the second key that is 20 + 28 + 12 = 60.
            blob.writeInt(keyInfoStart + 28 * k + 12);
            blob.writeInt(0);
        }
        blob.writeShort(0); // serial number
        blob.writeShort(0); // user IDs
        // The size of each user ID entry, given even though there are none.
        blob.writeShort(12);
        blob.writeShort(0); // signatures
        // The size of each signature entry, given even though there are none.
        blob.writeShort(4);
        blob.write(new byte[1 + 1 + 2 + 4 + 4 + 4]); // trust, validity, RFU, recheck, newest, created
        blob.writeInt(0); // reserved
        blob.write(keyBlock);
        // The SHA-1 covers every blob byte written so far and is appended to the end, so it does
        // not cover itself.
        blob.write(MessageDigest.getInstance("SHA-1").digest(blobBytes.toByteArray()));
        // The blob follows the header in the file.
        file.write(blobBytes.toByteArray());
        return file.toByteArray();
    }
}
