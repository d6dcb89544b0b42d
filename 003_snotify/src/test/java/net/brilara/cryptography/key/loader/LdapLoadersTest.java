/*
 * Starts one in-memory LDAP directory for all tests and fills it with two subtrees: a PGP Global
 * Directory layout whose server info entry points to a key space holding Alice's armored public
 * ring, and a people subtree where Alice has a DER certificate and Bob has none. Each test then
 * checks one loader for a hit, a NOT_FOUND for an address without data, and an ERROR when the
 * connector points at a port with nothing listening. The server and keys live in static fields
 * that both tests share, and the server is shut down after the last test.
 */
package net.brilara.cryptography.key.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.pgp.PgpGlobalDirectoryLoader;
import net.brilara.cryptography.key.loader.smime.SmimeLdapLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.thirdparty.org.bouncycastle.bcpg.ArmoredOutputStream;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/** The LDAP loaders against an in-memory directory on 127.0.0.1. */
class LdapLoadersTest {

    /**
     * Started once in startDirectory and stopped in stopDirectory; the tests only read from it.
     */
    private static InMemoryDirectoryServer server;
    private static TestKeys.Pgp alicePgp;
    private static TestKeys.Smime aliceSmime;

    @BeforeAll
    static void startDirectory() throws Exception {
        alicePgp = TestKeys.pgpKeyRing("alice@example.org", "pw".toCharArray());
        aliceSmime = TestKeys.smimeCert("alice@example.org");
        // The armored stream must be closed before the buffer is read, because closing writes the
        // armor footer; the try block guarantees that.
        final ByteArrayOutputStream armored = new ByteArrayOutputStream();
        try (ArmoredOutputStream out = new ArmoredOutputStream(armored)) {
            alicePgp.pub().encode(out);
        }

        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
        // A null schema turns off schema checks, so entries with object classes such as
        // pgpServerInfo and pgpKeyInfo, and attributes such as pgpKey, are accepted.
        config.setSchema(null);
        server = new InMemoryDirectoryServer(config);
        // Parents are added before their children, since the directory refuses an entry whose
        // parent does not exist yet.
        server.add(new Entry("dc=example,dc=org", new Attribute("objectClass", "domain")));
        // the PGP Global Directory layout: server info naming the key space
        server.add(new Entry("cn=PGPServerInfo,dc=example,dc=org", new Attribute("objectClass", "pgpServerInfo"),
                new Attribute("pgpBaseKeySpaceDN", "ou=keys,dc=example,dc=org")));
        server.add(new Entry("ou=keys,dc=example,dc=org", new Attribute("objectClass", "organizationalUnit")));
        // The key entry sits under the key space named in the server info and stores the ring as
        // US-ASCII armor text.
        server.add(new Entry("pgpCertID=1,ou=keys,dc=example,dc=org", new Attribute("objectClass", "pgpKeyInfo"),
                new Attribute("pgpUserId", "Test <alice@example.org>"),
                new Attribute("pgpKey", armored.toString(StandardCharsets.US_ASCII))));
        server.add(new Entry("ou=people,dc=example,dc=org", new Attribute("objectClass", "organizationalUnit")));
        // userCertificate holds the DER encoding of Alice's certificate.
        server.add(new Entry("uid=alice,ou=people,dc=example,dc=org", new Attribute("mail", "alice@example.org"),
                new Attribute("objectClass", "person"), new Attribute("userCertificate", aliceSmime.cert().getEncoded())));
        server.add(new Entry("uid=bob,ou=people,dc=example,dc=org", new Attribute("mail", "bob@example.org"),
                new Attribute("objectClass", "person")));
        // The server picks its own port here; getListenPort reports it to the tests.
        server.startListening();
    }

    @AfterAll
    static void stopDirectory() {
        // true also closes open client connections.
        server.shutDown(true);
    }

    /**
     * Every connector points at the people subtree with a person filter; only host and port change
     * between the reachable and unreachable cases.
     */
    private static LdapConnector connector(final int port) {
        final LdapConnector connector = new LdapConnector();
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        connector.setDn("ou=people,dc=example,dc=org");
        connector.setFilter("(objectClass=person)");
        return connector;
    }

    /**
     * Binding port 0 gets a free port from the system, and closing the socket leaves it with no
     * listener, so a later connection there fails.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    @Test
    void globalDirectoryFindsPgpKeyByEmail() throws Exception {
        final PgpGlobalDirectoryLoader loader = new PgpGlobalDirectoryLoader(connector(server.getListenPort()));
        // The left value of the pair is null here; the right value carries the address.
        final PgpEncryptionKey key = loader.loadKey(Pair.of(null, "alice@example.org"));
        assertEquals(EKeyValidity.VALID, key.getKeyValidity());
        assertEquals(EKeySource.LDAP, key.getKeySource());
        assertEquals(alicePgp.pub().getPublicKey().getKeyID(), key.getMasterKey().getKeyID());
        // An address with no entry gives a key with NOT_FOUND instead of an exception.
        assertEquals(EKeyValidity.NOT_FOUND, loader.loadKey(Pair.of(null, "carol@example.org")).getKeyValidity());

        // A failed connection is reported as a key with ERROR, not thrown.
        assertEquals(EKeyValidity.ERROR, new PgpGlobalDirectoryLoader(connector(closedPort()))
                .loadKey(Pair.of(null, "alice@example.org")).getKeyValidity());
    }

    @Test
    void smimeLdapFindsCertificateOfUser() throws Exception {
        final SmimeLdapLoader loader = new SmimeLdapLoader(connector(server.getListenPort()));
        // The key source set here is the one the loaded key reports.
        loader.setKeySource(EKeySource.ATLASSIAN_DIRECTORY);
        // The left value is the search filter, the right value the address.
        final SmimeEncryptionKey key = loader.loadKey(Pair.of("(mail=alice@example.org)", "alice@example.org"));
        assertEquals(EKeyValidity.VALID, key.getKeyValidity());
        assertEquals(EKeySource.ATLASSIAN_DIRECTORY, key.getKeySource());
        assertEquals(aliceSmime.cert(), key.getKey());
        // a user without certificate
        assertEquals(EKeyValidity.NOT_FOUND, loader.loadKey(Pair.of("(mail=bob@example.org)", "bob@example.org")).getKeyValidity());

        // A failed connection also gives ERROR for the S/MIME loader.
        assertEquals(EKeyValidity.ERROR, new SmimeLdapLoader(connector(closedPort()))
                .loadKey(Pair.of("(mail=alice@example.org)", "alice@example.org")).getKeyValidity());
    }
}
