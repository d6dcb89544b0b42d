/*
 * Checks the HKP key server loader against a local HkpKeyServer that holds Alice's armored public
 * ring: a lookup by address finds her master key, an unknown address gives NOT_FOUND, and a port
 * with no listener gives ERROR. The server is closed by try-with-resources after the first test.
 */
package net.brilara.cryptography.key.loader.pgp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.bcpg.ArmoredOutputStream;

import org.junit.jupiter.api.Test;

import stubs.hkp.HkpKeyServer;

/** The key server loader against the HKP stand-in on 127.0.0.1. */
class PgpKeyServerLoaderTest {

    @Test
    void findsKeyByEmailOnKeyServer() throws Exception {
        final TestKeys.Pgp alice = TestKeys.pgpKeyRing("alice@example.org", "pw".toCharArray());
        final ByteArrayOutputStream armored = new ByteArrayOutputStream();
        // Closing the armored stream writes its footer before the buffer is turned into text.
        try (ArmoredOutputStream out = new ArmoredOutputStream(armored)) {
            alice.pub().encode(out);
        }
        try (HkpKeyServer server = new HkpKeyServer()) {
            // The key is filed under its PgpUtil pretty ID with a creation time in Unix seconds,
            // together with its armor and user ID.
            server.addKey(PgpUtil.getPrettyId(alice.pub().getPublicKey()), System.currentTimeMillis() / 1000, 0, "",
                    armored.toString(StandardCharsets.US_ASCII), "Test <alice@example.org>");
            // The URL uses the hkp scheme and the port the local server chose.
            final PgpKeyServerLoader loader = new PgpKeyServerLoader("hkp://127.0.0.1:" + server.getPort());

            // The address is given in mixed case and still finds the key.
            final PgpEncryptionKey key = loader.loadKey("Alice@Example.org");
            assertEquals(EKeyValidity.VALID, key.getKeyValidity());
            assertEquals(EKeySource.KEYSERVER, key.getKeySource());
            assertEquals(alice.pub().getPublicKey().getKeyID(), key.getMasterKey().getKeyID());
            assertEquals(EKeyValidity.NOT_FOUND, loader.loadKey("carol@example.org").getKeyValidity());
        }
    }

    @Test
    void unreachableServerIsAnError() throws Exception {
        final int port;
        // Binding port 0 and closing again gives a port with no listener.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The loader also takes an http URL.
        final PgpKeyServerLoader loader = new PgpKeyServerLoader("http://127.0.0.1:" + port);
        // A short timeout keeps a hanging connection from stalling the test for long.
        loader.setTimeout(2000);
        assertEquals(EKeyValidity.ERROR, loader.loadKey("alice@example.org").getKeyValidity());
    }
}
