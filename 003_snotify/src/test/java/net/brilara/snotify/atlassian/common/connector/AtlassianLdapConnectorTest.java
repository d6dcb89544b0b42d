/*
 * Starts an in-memory LDAP server with one person entry that holds a mail address and a test
 * certificate's encoded bytes. The server is then described through a directory's ldap.* settings,
 * so that AtlassianLdapConnector can build from them a connector for SmimeLdapLoader to query. The
 * second test checks which directories count as connectors, and that createConnector rejects
 * settings that have no base DN or a URL without a host. The server is shut down in finally, so a
 * failed assertion does not leave it listening.
 */
package net.brilara.snotify.atlassian.common.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.embedded.api.DirectoryType;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.security.cert.X509Certificate;

import javax.naming.ConfigurationException;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.smime.SmimeLdapLoader;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import stubs.common.StubDirectory;

/**
 * A user directory's LDAP settings give a connector with which the S/MIME loader finds the user's
 * certificate, as the directory key source does.
 */
class AtlassianLdapConnectorTest {

	@Test
	void directorySettingsReachTheUsersCertificate() throws Exception {
		X509Certificate cert = TestKeys.smimeCert("alice@example.org").cert();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
		// With no schema, the server accepts the bare object classes and the binary
		// userCertificate value without checking them.
		config.setSchema(null);
		// This bind DN and password must match ldap.userdn and ldap.password below. Changing one
		// without the other makes the bind fail, as the last check shows.
		config.addAdditionalBindCredentials("cn=reader", "secret");
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		// Parents are added before children, because the server refuses an entry whose parent is
		// missing.
		server.add(new Entry("dc=example,dc=org", new Attribute("objectClass", "domain")));
		server.add(new Entry("ou=people,dc=example,dc=org", new Attribute("objectClass", "organizationalUnit")));
		server.add(new Entry("uid=alice,ou=people,dc=example,dc=org", new Attribute("objectClass", "person"),
			new Attribute("mail", "alice@example.org"), new Attribute("userCertificate", cert.getEncoded())));
		server.startListening();
		try {
			// The URL takes its port from the running server, which reports the port it listens on
			// once started.
			StubDirectory directory = new StubDirectory(2, "ldap", DirectoryType.CONNECTOR, "ldap")
				.setValue("ldap.url", "ldap://127.0.0.1:" + server.getListenPort())
				.setValue("ldap.basedn", "dc=example,dc=org").setValue("ldap.user.dn", "ou=people")
				.setValue("ldap.user.filter", "(objectClass=person)").setValue("ldap.user.username", "uid")
				.setValue("ldap.userdn", "cn=reader").setValue("ldap.password", "secret");
			assertTrue(AtlassianLdapConnector.isConnector(directory));

			AtlassianLdapConnector connector = AtlassianLdapConnector.createConnector(directory);
			// With ldap.user.username set to uid, this filter becomes (uid=alice), which matches
			// the single person entry.
			String userFilter = "(" + connector.getUserNameKey() + "=alice)";
			// The pair holds the search filter and the address the certificate must carry. The key
			// comes back VALID, holding the very certificate that was stored.
			SmimeEncryptionKey key = new SmimeLdapLoader(connector).loadKey(Pair.of(userFilter, "alice@example.org"));
			assertEquals(EKeyValidity.VALID, key.getKeyValidity());
			assertEquals(cert, key.getKey());

			// A wrong password leaves the loader without a connection.
			directory.setValue("ldap.password", "wrong");
			// A failed bind shows up as ERROR on the returned key rather than as an exception from
			// createConnector or loadKey.
			assertEquals(EKeyValidity.ERROR, new SmimeLdapLoader(AtlassianLdapConnector.createConnector(directory))
				.loadKey(Pair.of(userFilter, "alice@example.org")).getKeyValidity());
		} finally {
			server.shutDown(true);
		}
	}

	@Test
	void onlyConfiguredLdapDirectoriesGiveConnectors() {
		// An INTERNAL directory is not a connector even when it has an ldap.url. A DELEGATING
		// directory with only a URL is one, so isConnector does not require complete settings.
		assertFalse(AtlassianLdapConnector.isConnector(new StubDirectory(1, "internal", DirectoryType.INTERNAL, "internal")
			.setValue("ldap.url", "ldap://127.0.0.1:389")));
		StubDirectory noBase = new StubDirectory(3, "ldap", DirectoryType.DELEGATING, "ldap")
			.setValue("ldap.url", "ldap://127.0.0.1:389");
		assertTrue(AtlassianLdapConnector.isConnector(noBase));
		// That check happens here: with no base DN, and again with a URL that names no host,
		// createConnector throws ConfigurationException.
		assertThrows(ConfigurationException.class, () -> AtlassianLdapConnector.createConnector(noBase));
		noBase.setValue("ldap.basedn", "dc=example,dc=org").setValue("ldap.url", "ldap://");
		assertThrows(ConfigurationException.class, () -> AtlassianLdapConnector.createConnector(noBase));
	}
}
