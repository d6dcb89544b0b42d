/*
 * Extends the S/MIME public key manager with one more key source, which reads a user's certificate
 * from the LDAP server behind that user's Atlassian user directory. getKeyLoaders appends this
 * source to the inherited list, and its supplier yields a loader only while the LDAP query
 * property is enabled. The loader maps the Confluence user to a Crowd user and builds an LDAP
 * connector from that user's directory. It then queries the server by user name and email through
 * an SmimeLdapLoader configured from app properties. A missing Crowd user, directory or LDAP
 * connector ends in a NOT_FOUND key.
 */
package net.brilara.snotify.confluence.mailer.keysource.smime;

import com.atlassian.confluence.user.HasBackingUser;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.sal.api.component.ComponentLocator;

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
import net.brilara.snotify.confluence.common.ConfluenceUser;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceSmimeKeyManager extends SmimePublicKeyManager {
  private static final Logger log = LoggerFactory.getLogger(ConfluenceSmimeKeyManager.class);

  public ConfluenceSmimeKeyManager(final ISnotifyAppProperties appProps, final ISnotifyUserProperties userProps) {
    super(appProps, userProps);
  }

  @Override
  protected List<Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<SmimeEncryptionKey, IUser<?>>>>>> getKeyLoaders() {
    final List<Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<SmimeEncryptionKey, IUser<?>>>>>> loaders = super.getKeyLoaders();
    // The new source goes after the inherited ones. Because it is a method reference, the property
    // check runs each time the supplier is called, not when the list is built.
    loaders.add(new AbstractMap.SimpleEntry<>(EKeySource.ATLASSIAN_DIRECTORY, this::createAtlassianDirectoryLoader));
    return loaders;
  }

  private Optional<IKeyLoader<SmimeEncryptionKey, IUser<?>>> createAtlassianDirectoryLoader() {
    if (!getAppProps().getBoolean(EProperty.USER_DIRECTORY_LDAP_QUERY_SMIME)) {
      log.debug("Retrieving certificate from LDAP server is disabled.");
      return Optional.empty();
    }

    final IKeyLoader<SmimeEncryptionKey, IUser<?>> keyLoader = new IKeyLoader<SmimeEncryptionKey, IUser<?>>() {
      @Override
      public SmimeEncryptionKey loadKey(final IUser<?> user) {
        final User crowdUser = getCrowdUser(user);
        final AtlassianLdapConnector connector = getLdapConnector(crowdUser);
        if (connector == null) {
          return getValidityKey(EKeyValidity.NOT_FOUND, getKeySource());
        }
        // The filter has the form "(attr=name)", using the connector's user name attribute and the
        // Crowd user name passed through escapeLdapFilterValue. The email address is passed
        // alongside the filter in the pair given to the loader.
        final String userFilter = "(" + connector.getUserNameKey() + "=" + escapeLdapFilterValue(crowdUser.getName()) + ")";
        final Pair<String, String> filter = Pair.of(userFilter, crowdUser.getEmailAddress());
        return getLdapLoader(connector).loadKey(filter);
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
    final SmimeLdapLoader loader = new SmimeLdapLoader(connector);
    loader.setKeySource(EKeySource.ATLASSIAN_DIRECTORY);
    loader.setExpectP7b(getAppProps().getBoolean(EProperty.TWEAK_EXPECT_P7B_IN_LDAP));
    // Turning strict certificate checking off makes the loader ignore critical extensions, and
    // turning it on makes the loader keep them.
    loader.setIgnoreCriticalExtension(!getAppProps().getBoolean(EProperty.TWEAK_SMIME_STRICT_CERTIFICATE_CHECKING));
    return loader;
  }

  private AtlassianLdapConnector getLdapConnector(final User user) {
    if (user == null) {
      log.debug("Not a crowd user.");
      return null;
    }
    final long directoryId = user.getDirectoryId();
    // The directory is looked up by the ID stored on the Crowd user, and an unknown ID is logged
    // as a warning and gives null.
    final CrowdDirectoryService directoryService = ComponentLocator.getComponent(CrowdDirectoryService.class);
    final Directory directory = directoryService.findDirectoryById(directoryId);

    if (directory == null) {
      log.warn("Could not find directory with ID \"" + directoryId + "\".");
      return null;
    }

    if (!AtlassianLdapConnector.isConnector(directory)) {
      log.debug("Directory {} is not connecting to an LDAP.", directory.getName());
      return null;
    }
    try {
      final AtlassianLdapConnector connector = AtlassianLdapConnector.createConnector(directory);
      // Trust checking stays disabled only if the directory's connector disables it and the
      // insecure user directory property is true; if either is false, checking is enabled again.
      connector.setDisableTrustCheck(connector.isDisableTrustCheck() && getAppProps().getBoolean(EProperty.TWEAK_USER_DIRECTORY_INSECURE));
      return connector;
    } catch (final ConfigurationException e) {
      // A directory that cannot be turned into a connector is logged and treated like a missing
      // one.
      log.error("Could not create an LDAP from directory " + directory.getName() + ". Error message: " + e.getMessage());
      return null;
    }
  }

  private User getCrowdUser(final IUser<?> user) {
    // Only IUser values of the ConfluenceUser type are unwrapped; any other value gives null and
    // ends as NOT_FOUND.
    if ((user != null) && (user instanceof ConfluenceUser)) {
      return getCrowdUser(((ConfluenceUser) user).getActualUser());
    }
    return null;
  }

  /**
   * Unwraps HasBackingUser wrappers recursively until a Crowd User is reached; anything else, null
   * included, gives null.
   */
  private User getCrowdUser(final com.atlassian.user.User user) {
    if (user instanceof User) {
      return (User) user;
    }
    if (user instanceof HasBackingUser) {
      return getCrowdUser(((HasBackingUser) user).getBackingUser());
    }
    return null;
  }
}
