package net.brilara.cryptography.key.loader.pgp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Iterator;
import java.util.List;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.cryptography.key.loader.KeyLoaderTransformer;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Loaders reading PGP keys from key rings in memory: found, NOT_FOUND, and ERROR for a wrong password. */
class PgpStoreLoadersTest {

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

    private static long subKeyId() {
        final Iterator<PGPPublicKey> keys = alice.pub().getPublicKeys();
        keys.next();
        return keys.next().getKeyID();
    }

    private static void assertKey(final EKeyValidity validity, final ICryptographyKey<?> key) {
        assertEquals(validity, key.getKeyValidity(), key::toString);
        if (validity == EKeyValidity.VALID) {
            assertNotNull(key.getKey());
            assertEquals(EKeySource.KEYSTORE, key.getKeySource());
        }
    }

    @Test
    void publicStoreFindsEncryptionSubKeyByEmail() {
        final PgpPublicKeyStoreLoader loader = new PgpPublicKeyStoreLoader(pub);
        assertKey(EKeyValidity.VALID, loader.loadKey("Alice@example.org"));
        assertEquals(subKeyId(), loader.loadKey("alice@example.org").getKey().getKeyID());
        assertKey(EKeyValidity.NOT_FOUND, loader.loadKey("carol@example.org"));

        // a loader keyed by another type, as the key managers use it
        final IKeyLoader<?, TestKeys.Smime> byUser = KeyLoaderTransformer.create(loader, u -> "alice@example.org");
        assertKey(EKeyValidity.VALID, byUser.loadKey(null));
        assertEquals(EKeySource.KEYSTORE, byUser.getKeySource());
    }

    @Test
    void signStoreNeedsTheRightPassword() {
        assertKey(EKeyValidity.VALID, new PgpSignKeyStoreLoader(sec, PW).loadKey("alice@example.org"));
        assertKey(EKeyValidity.NOT_FOUND, new PgpSignKeyStoreLoader(sec, PW).loadKey("carol@example.org"));
        assertKey(EKeyValidity.ERROR, new PgpSignKeyStoreLoader(sec, "wrong".toCharArray()).loadKey("alice@example.org"));
    }

    @Test
    void decryptionStoreFindsKeyById() {
        assertKey(EKeyValidity.VALID, new PgpDecryptionKeyStoreLoader(sec, PW).loadKey(subKeyId()));
        assertKey(EKeyValidity.NOT_FOUND, new PgpDecryptionKeyStoreLoader(sec, PW).loadKey(42L));
        assertKey(EKeyValidity.ERROR, new PgpDecryptionKeyStoreLoader(sec, "wrong".toCharArray()).loadKey(subKeyId()));
    }

    @Test
    void validationStoreFindsKeyById() {
        final PgpValidationKeyStoreLoader loader = new PgpValidationKeyStoreLoader(pub);
        assertKey(EKeyValidity.VALID, loader.loadKey(alice.pub().getPublicKey().getKeyID()));
        assertKey(EKeyValidity.NOT_FOUND, loader.loadKey(42L));
    }
}
