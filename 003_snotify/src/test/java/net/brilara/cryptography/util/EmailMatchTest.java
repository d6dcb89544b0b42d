/*
 * Checks that key and certificate lookups match a whole email address, ignoring case. Two PGP
 * public rings are armored into one stream, loaded back through PgpUtil.loadPublicKeys and
 * searched by the address in their user IDs. The matching secret rings are then searched the same
 * way, and an S/MIME certificate is tested with SmimeUtil.isCertForEmail. Each test builds its own
 * keys through TestKeys, so the tests share no state.
 */
package net.brilara.cryptography.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.thirdparty.org.bouncycastle.bcpg.ArmoredOutputStream;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

import org.junit.jupiter.api.Test;

/** How keys and certificates are matched to an email address. */
class EmailMatchTest {

    @Test
    void pgpRingMatchesUserIdAddressIgnoringCase() throws Exception {
        final TestKeys.Pgp alice = TestKeys.pgpKeyRing("alice@example.org", "pw".toCharArray());
        final TestKeys.Pgp bob = TestKeys.pgpKeyRing("bob@example.org", "pw".toCharArray());
        final ByteArrayOutputStream armored = new ByteArrayOutputStream();
        // Both rings go into a single armored stream, so the loader must read more than one ring
        // from one input before bob's ring can be found.
        try (ArmoredOutputStream out = new ArmoredOutputStream(armored)) {
            alice.pub().encode(out);
            bob.pub().encode(out);
        }
        final PGPPublicKeyRingCollection pub = PgpUtil.loadPublicKeys(new ByteArrayInputStream(armored.toByteArray()));

        assertEquals(bob.pub().getPublicKey().getKeyID(),
                PgpUtil.getKeysForEmail(pub, "BOB@Example.org").getPublicKey().getKeyID());
        assertNull(PgpUtil.getKeysForEmail(pub, "carol@example.org"));
        // An address that only ends another one is a different recipient.
        assertNull(PgpUtil.getKeysForEmail(pub, "ob@example.org"));
        // The same rule holds when an encryption key is built from a ring: bob's ring offered for
        // the shorter address is not valid.
        assertFalse(new PgpEncryptionKey(bob.pub(), "ob@example.org").isValid());
        // The secret collection is built straight from the rings without armoring, so the
        // secret-key overload is tested apart from the loader.
        final PGPSecretKeyRingCollection sec = new PGPSecretKeyRingCollection(List.of(alice.secret(), bob.secret()));
        assertEquals(alice.secret().getSecretKey().getKeyID(),
                PgpUtil.getKeysForEmail(sec, "alice@example.org").getSecretKey().getKeyID());
        assertNull(PgpUtil.getKeysForEmail(sec, "carol@example.org"));
    }

    @Test
    void certificateMatchesWholeAddressIgnoringCase() throws Exception {
        final TestKeys.Smime alice = TestKeys.smimeCert("alice@example.org");
        assertTrue(SmimeUtil.isCertForEmail(alice.cert(), "Alice@EXAMPLE.org"));
        assertFalse(SmimeUtil.isCertForEmail(alice.cert(), "lice@example.org"));
        assertFalse(SmimeUtil.isCertForEmail(alice.cert(), null));
        assertFalse(SmimeUtil.isCertForEmail(null, "alice@example.org"));
    }
}
