/*
 * Checks the S/MIME loaders that read from stores in memory. Two self-signed certificates are made
 * once; store() fills a key store with Alice's private key and certificate chain and with Bob's
 * certificate only. The certificate loaders find certificates by address in a key store and in a
 * certificate store; the sign loader needs both a private key and a certificate; the decryption
 * loader finds the key by recipient ID. A PKCS12 store from the JDK provider turns a wrong
 * password into ERROR.
 */
package net.brilara.cryptography.key.loader.smime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.key.smime.SmimeSignKey;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaCertStore;
import net.brilara.thirdparty.org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Loaders reading S/MIME keys and certificates from key stores in memory. */
class SmimeStoreLoadersTest {

    private static final char[] PW = "secret".toCharArray();
    private static TestKeys.Smime alice;
    private static TestKeys.Smime bob;

    @BeforeAll
    static void keys() throws Exception {
        alice = TestKeys.smimeCert("alice@example.org");
        bob = TestKeys.smimeCert("bob@example.org");
    }

    /** Alice with her private key, Bob's certificate only. */
    private static KeyStore store(final KeyStore keyStore) throws Exception {
        // Loading with null creates an empty store; entries cannot be added before a store is
        // loaded.
        keyStore.load(null, null);
        // The key entry is locked with PW and carries a chain of one self-signed certificate.
        keyStore.setKeyEntry("alice", alice.key(), PW, new Certificate[] { alice.cert() });
        keyStore.setCertificateEntry("bob", bob.cert());
        return keyStore;
    }

    @Test
    void certificateStoresFindCertificateByEmail() throws Exception {
        final SmimeCertificateKeyStoreLoader loader = new SmimeCertificateKeyStoreLoader(
                store(KeyStore.getInstance("PKCS12", SecurityUtil.getProvider())));
        // An upper-case address still matches, and assertSame shows the loader returns the
        // certificate object the store holds.
        assertSame(bob.cert(), loader.loadKey("BOB@example.org").getKey());
        assertEquals(EKeySource.KEYSTORE, loader.loadKey("bob@example.org").getKeySource());
        assertEquals(EKeyValidity.NOT_FOUND, loader.loadKey("carol@example.org").getKeyValidity());

        // The same lookup by address, run on a certificate store that holds both certificates.
        final SmimeCertificateP7bLoader p7b = new SmimeCertificateP7bLoader(new JcaCertStore(List.of(alice.cert(), bob.cert())));
        assertEquals(alice.cert(), p7b.loadKey("alice@example.org").getKey());
        assertEquals(EKeyValidity.NOT_FOUND, p7b.loadKey("carol@example.org").getKeyValidity());
    }

    @Test
    void signStoreNeedsKeyAndCertificate() throws Exception {
        // the BC store hands out its keys without a password after loading, as the managers use it
        final SmimeSignKeyStoreLoader loader = new SmimeSignKeyStoreLoader(
                store(KeyStore.getInstance("PKCS12", SecurityUtil.getProvider())), null);
        final SmimeSignKey key = loader.loadKey("alice@example.org");
        assertEquals(EKeyValidity.VALID, key.getKeyValidity());
        assertEquals(alice.key(), key.getKey());
        // Bob has a certificate but no private key, so there is no key to sign with.
        assertEquals(EKeyValidity.NOT_FOUND, loader.loadKey("bob@example.org").getKeyValidity());
        assertEquals(EKeyValidity.NOT_FOUND, loader.loadKey("carol@example.org").getKeyValidity());

        // This store comes from the JDK provider, where a wrong password makes the key unreadable,
        // which the loader reports as ERROR.
        final KeyStore jdkStore = store(KeyStore.getInstance("PKCS12"));
        assertEquals(EKeyValidity.ERROR,
                new SmimeSignKeyStoreLoader(jdkStore, "wrong".toCharArray()).loadKey("alice@example.org").getKeyValidity());
    }

    @Test
    void decryptionStoreFindsKeyByRecipientId() throws Exception {
        final SmimeDecryptionKeyStoreLoader loader = new SmimeDecryptionKeyStoreLoader(store(KeyStore.getInstance("PKCS12")), PW);
        // The recipient ID is built from the issuer and serial number of Alice's certificate.
        final SmimeDecryptionKey key = loader.loadKey(new JceKeyTransRecipientId(alice.cert()));
        assertEquals(EKeyValidity.VALID, key.getKeyValidity());
        assertEquals(alice.key(), key.getKey());
        // Bob's entry holds no private key, so his recipient ID gives NOT_FOUND.
        assertEquals(EKeyValidity.NOT_FOUND, loader.loadKey(new JceKeyTransRecipientId(bob.cert())).getKeyValidity());
        assertEquals(EKeyValidity.ERROR, new SmimeDecryptionKeyStoreLoader(store(KeyStore.getInstance("PKCS12")),
                "wrong".toCharArray()).loadKey(new JceKeyTransRecipientId(alice.cert())).getKeyValidity());
    }
}
