/*
 * Extends the inherited S/MIME loader list with one entry that fetches certificates from the LDAP
 * server behind a Jira user's directory. The entry is a supplier, so
 * USER_DIRECTORY_LDAP_QUERY_SMIME is read each time it is called, not when the list is built. Each
 * lookup resolves the user's directory, builds an AtlassianLdapConnector from it, and passes a
 * user-name filter and the email to a newly configured SmimeLdapLoader. Any failure before the
 * LDAP query ends as a NOT_FOUND key from this source.
 */
package net.brilara.snotify.jira.mailer.keysource.smime;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.naming.ConfigurationException;

import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.cryptography.key.loader.smime.SmimeLdapLoader;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.connector.AtlassianLdapConnector;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.user.IUser;
import net.brilara.snotify.atlassian.mailer.keysource.smime.SmimePublicKeyManager;
import net.brilara.snotify.jira.common.JiraUser;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds the Jira user directory as an S/MIME certificate source next to the inherited loaders.
 */
public class JiraSmimeKeyManager extends SmimePublicKeyManager {
	private static final Logger log = LoggerFactory.getLogger(JiraSmimeKeyManager.class);

	public JiraSmimeKeyManager(final ISnotifyAppProperties appProps, final ISnotifyUserProperties userProps) {
		super(appProps, userProps);
	}

	@Override
	protected List<Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<SmimeEncryptionKey, IUser<?>>>>>> getKeyLoaders() {
		// The list from super is mutable; the directory entry is appended after the inherited ones.
		final List<Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<SmimeEncryptionKey, IUser<?>>>>>> loaders = super.getKeyLoaders();
		// Appending puts the directory after every inherited source; the method reference defers
		// building the loader until the supplier is called.
		loaders.add(new AbstractMap.SimpleEntry<>(EKeySource.ATLASSIAN_DIRECTORY, this::createAtlassianDirectoryLoader));
		return loaders;
	}

	private Optional<IKeyLoader<SmimeEncryptionKey, IUser<?>>> createAtlassianDirectoryLoader() {
		// With directory LDAP queries turned off, no loader is offered for this source at all.
		if (!getAppProps().getBoolean(EProperty.USER_DIRECTORY_LDAP_QUERY_SMIME)) {
			log.debug("Retrieving certificate from LDAP server is disabled.");
			return Optional.empty();
		}

		// Placeholders from this loader are tagged with its own source, ATLASSIAN_DIRECTORY.
		final IKeyLoader<SmimeEncryptionKey, IUser<?>> keyLoader = new IKeyLoader<SmimeEncryptionKey, IUser<?>>() {
			@Override
			public SmimeEncryptionKey loadKey(final IUser<?> user) {
				// Only Jira users have a directory; any other user reports NOT_FOUND.
				if (!(user instanceof JiraUser)) {
					log.debug("Not a Jira user.");
					return getValidityKey(EKeyValidity.NOT_FOUND, getKeySource());
				}
				final ApplicationUser appUser = ((JiraUser) user).getActualUser();
				// Null covers a missing directory, a non-LDAP directory and a connector that could
				// not be built; each of these gives NOT_FOUND.
				final AtlassianLdapConnector connector = getLdapConnector(appUser);
				if (connector == null) {
					return getValidityKey(EKeyValidity.NOT_FOUND, getKeySource());
				}
				// The filter matches on the directory user name, as the directory verification of
				// the settings page does. For example, key "uid" and user "a(b)" give "(uid=a\28b\29)".
				final String userFilter = "(" + connector.getUserNameKey() + "="
						+ escapeLdapFilterValue(appUser.getDirectoryUser().getName()) + ")";
				// The pair hands the search filter and the user's email to the LDAP loader.
				return getLdapLoader(connector).loadKey(Pair.of(userFilter, user.getEmail()));
			}

			@Override
			public EKeySource getKeySource() {
				return EKeySource.ATLASSIAN_DIRECTORY;
			}

			@Override
			public ECryptographyType getCryptography() {
				return ECryptographyType.SMIME;
			}
		};
		return Optional.of(keyLoader);
	}

	private SmimeLdapLoader getLdapLoader(final LdapConnector connector) {
		// A new loader is made for each lookup, so the current tweak settings apply every time.
		final SmimeLdapLoader loader = new SmimeLdapLoader(connector);
		loader.setKeySource(EKeySource.ATLASSIAN_DIRECTORY);
		loader.setExpectP7b(getAppProps().getBoolean(EProperty.TWEAK_EXPECT_P7B_IN_LDAP));
		// Strict checking on means critical extensions are not ignored.
		loader.setIgnoreCriticalExtension(!getAppProps().getBoolean(EProperty.TWEAK_SMIME_STRICT_CERTIFICATE_CHECKING));
		return loader;
	}

	private AtlassianLdapConnector getLdapConnector(final ApplicationUser user) {
		// The Jira user's directory ID picks which directory to ask.
		final long directoryId = user.getDirectoryId();
		final Directory directory;
		try {
			// DirectoryManager is fetched from ComponentAccessor on every call rather than held in
			// a field.
			directory = ComponentAccessor.getComponent(DirectoryManager.class).findDirectoryById(directoryId);
		} catch (final DirectoryNotFoundException e) {
			log.error("Could not find directory with ID " + directoryId + ". Error message: " + e.getMessage(), e);
			return null;
		}

		// A directory that does not connect to LDAP has nothing to query here.
		if (!AtlassianLdapConnector.isConnector(directory)) {
			log.debug("Directory {} is not connecting to an LDAP.", directory.getName());
			return null;
		}
		try {
			// A directory whose settings cannot form a connection raises ConfigurationException,
			// which leads to NOT_FOUND.
			final AtlassianLdapConnector connector = AtlassianLdapConnector.createConnector(directory);
			// Trust checking stays disabled only when the directory disables it and the app setting
			// also allows it.
			connector.setDisableTrustCheck(connector.isDisableTrustCheck()
					&& getAppProps().getBoolean(EProperty.TWEAK_USER_DIRECTORY_INSECURE));
			// Example: the directory disables the check but TWEAK_USER_DIRECTORY_INSECURE is
			// false, so true && false leaves trust checking on.
			return connector;
		} catch (final ConfigurationException e) {
			log.error("Could not create an LDAP connection from directory " + directory.getName()
					+ ". Error message: " + e.getMessage());
			return null;
		}
	}
}
