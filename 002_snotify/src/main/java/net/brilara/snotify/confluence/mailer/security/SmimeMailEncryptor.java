package net.brilara.snotify.confluence.mailer.security;

import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.atlassianuser.EmbeddedCrowdUser;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.user.User;
import com.atlassian.user.search.SearchResult;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.Address;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.naming.ConfigurationException;

import net.brilara.snotify.atlassian.common.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.connector.LdapConnector;
import net.brilara.snotify.atlassian.common.security.key.SnotifySmimeKey;
import net.brilara.snotify.atlassian.mailer.encryptor.ASmimeMailEncryptor;
import net.brilara.snotify.atlassian.mailer.keysource.IKeyLoader;
import net.brilara.snotify.atlassian.mailer.keysource.smime.SmimeLdapLoader;
import net.brilara.snotify.confluence.mailer.ConfluenceUser;
import net.brilara.snotify.confluence.mailer.util.PropertiesUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link SmimeMailEncryptor} is the Confluence specific S/MIME encryptor.
 * It resolves the recipient address to a Confluence user, supplies the
 * S/Notify properties and can load certificates from an LDAP-backed user
 * directory.
 */
public class SmimeMailEncryptor extends ASmimeMailEncryptor {

  /** The text that will be set as the value of x-encrypted */
  private static final String XENCRPYTED_MAIL_VALUE = "by S/Notify for Confluence at {0} using S/MIME encryption with {1}";

  private static final Logger log = LoggerFactory.getLogger(SmimeMailEncryptor.class);

  /**
   * This method tries to receive the Confluence user for a particular email
   * address. If no user is found, then a log message is written and
   * <code>null</code> will be returned.
   * <p>
   * If more than one user could be found for the supplied email address, then
   * the first user instance found will be used (all found users are logged as
   * a warning), but this might result in some unexpected encryption results!
   */
  private static final ConfluenceUser getUserForAddress(Address address) {
    // The string form of the address is passed unchanged as the email search key.
    String email = address.toString();
    UserAccessor userAccessor = (UserAccessor) ComponentLocator.getComponent(UserAccessor.class);
    SearchResult<User> searchResult = userAccessor.getUsersByEmail(email);
    // If several users share the email, the search order picks the one whose settings and
    // certificates are used.
    Iterator<User> users = searchResult.pager().iterator();

    if (users.hasNext()) {
      User user = users.next();
      log.debug("Found user {} for email \"{}\".", user, email);

      // Check whether other users were supplied.
    
      if (users.hasNext()) {
        // The other results are collected only for the warning, and the first user stays the
        // choice.
        List<User> logUsers = new ArrayList<User>();
        logUsers.add(user);

        while (users.hasNext()) {
          logUsers.add(users.next());
        }

        log.warn(
            "Multiple users found for email \"{}\". First user found used for encryption purposes, "
                + "but this can be unpredictable: {}",
            email, logUsers);
      }

      return new ConfluenceUser(user);
    }

    log.error("No user found for email: {}", email);
    // Null means no user owns the address, and loadUser passes it on unchanged.
    return null;
  }

  /**
   * Default super constructor.
   *
   * @param session mail session
   * @param message message to be send
   * @param address target address
   */
  public SmimeMailEncryptor(Session session, MimeMessage message, Address address) {
    super(session, message, address);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getXencryptedMailValue(String encryptionAlgorithm) {
    // For example, host "host1" and algorithm "AES" give "by S/Notify for Confluence at host1
    // using S/MIME encryption with AES". An apostrophe in the pattern would be read as
    // MessageFormat quoting.
    return MessageFormat.format(XENCRPYTED_MAIL_VALUE, getHostName(), encryptionAlgorithm);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ConfluenceUser getUser() {
    // This throws ClassCastException if the base class hands back any user that is not a
    // ConfluenceUser.
    return (ConfluenceUser) super.getUser();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected ConfluenceUser loadUser() {
    return getUserForAddress(getAddress());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IKeyLoader<SnotifySmimeKey> createLdapLoader() {
    // Check whether we would like to access the LDAP for retrieving S/MIME certificates

    if (!getAppProperties().getBoolean("net.brilara.snotify.ldap.smime.query")) {
      log.debug("Retrieving certificate from LDAP server is disabled.");
      // Null means no LDAP loader, and every early exit below returns null in the same way instead
      // of throwing.
      return null;
    }

    // We try to access the users LDAP settings. For this, we do a lookup using Crowd

    EmbeddedCrowdUser user = getUser() == null ? null : getCrowdUser(getUser().getActualUser());

    // Null here covers both a recipient with no Confluence user and a user whose type getCrowdUser
    // cannot unwrap.
    if (user == null) {
      // This user is not managed by crowd an therefore can't have an LDAP associated.

      log.debug("Could not find a crowd user for user: {}", getUser());
      return null;
    }

    // We found the user information. Let's see whether it's LDAP-backed

    long directoryId = user.getDirectoryId();
    // The Crowd user name, not the email, is handed to the LDAP loader together with the
    // connector.
    String userName = user.getName();
    DirectoryManager manager = (DirectoryManager) ComponentLocator.getComponent(DirectoryManager.class);
    Directory directory;

    try {
      // A missing directory is logged with its stack trace and yields no loader instead of
      // propagating.
      directory = manager.findDirectoryById(directoryId);
    } catch (DirectoryNotFoundException e) {
      // Weird enough, we could NOT find the directory of this user...

      log.error("Could not find directory with ID " + directoryId + ". Error message: " + e.getMessage(), e);
      return null;
    }

    // Only go on when the directory is connected to an LDAP server

    if (!LdapConnector.isConnector(directory)) {
      // Only directories that LdapConnector recognizes go on. All other directories yield no
      // loader.
      log.debug("Directory {} is not connecting to an LDAP.", directory.getName());
      return null;
    }

    // Create an LDAP for the directory

    LdapConnector connector;

    try {
      connector = LdapConnector.createConnector(directory);
    } catch (ConfigurationException e) {
      // Unlike the directory lookup above, only the message is logged here, without the stack
      // trace.
      log.error("Could not create an LDAP from directory " + directory.getName() + ". Error message: "
          + e.getMessage());
      return null;
    }

    // Now create the LDAP loader

    SmimeLdapLoader loader = new SmimeLdapLoader(connector, userName);
    // The email comes from the recipient address, not from the user's profile.
    loader.setEmail(getAddress().toString());
    // Whether LDAP entries are expected to hold P7B data is a separate tweak property, read each
    // time a loader is created.
    loader.setExpectP7b(getAppProperties().getBoolean("net.brilara.snotify.tweak.expectP7bInLdap"));

    return loader;
  }

  /**
   * This method tries to receive the {@link EmbeddedCrowdUser} for a particular
   * {@link User}. First, we check whether the supplied user already is the
   * requested instance. If not, we check for instances of
   * {@link ConfluenceUserImpl} and inspect their backing user.
   * <p>
   * In all other cases, we return <code>null</code>.
   * 
   * @param user the user that backs up an EmbeddedCrowdUser
   * @return found EmbeddedCrowdUser instance; <code>null</code> otherwise
   */
  private EmbeddedCrowdUser getCrowdUser(User user) {
    // Directly a crowd user
    if (user instanceof EmbeddedCrowdUser) {
      return (EmbeddedCrowdUser) user;
    }

    // Confluence user wrapping a backing user
    if (user instanceof ConfluenceUserImpl) {
      // This recurses through nested wrappers until it reaches a Crowd user or another type. A
      // null backing user fails both instanceof checks and ends in null.
      return getCrowdUser(((ConfluenceUserImpl) user).getBackingUser());
    }

    // We can't work with this instance type. Give up...
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected ISnotifyAppProperties getAppProperties() {
    return PropertiesUtil.getAppProps();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected ISnotifyUserProperties getUserProperties() {
    return PropertiesUtil.getUserProps();
  }
}
