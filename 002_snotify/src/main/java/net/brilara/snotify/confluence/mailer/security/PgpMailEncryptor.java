package net.brilara.snotify.confluence.mailer.security;

import com.atlassian.confluence.user.UserAccessor;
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

import net.brilara.snotify.atlassian.common.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.mailer.encryptor.APgpMailEncryptor;
import net.brilara.snotify.confluence.mailer.ConfluenceUser;
import net.brilara.snotify.confluence.mailer.util.PropertiesUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link PgpMailEncryptor} is the Confluence specific PGP encryptor. It
 * resolves the recipient address to a Confluence user and supplies the
 * S/Notify properties.
 */
public class PgpMailEncryptor extends APgpMailEncryptor {

  /** The text that will be set as the value of x-encrypted */
  private static final String XENCRPYTED_MAIL_VALUE = "by S/Notify for Confluence at {0} using PGP encryption with {1}";

  private static final Logger log = LoggerFactory.getLogger(PgpMailEncryptor.class);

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
    // The string form of the address is used unchanged as the email to search for.
    String email = address.toString();
    UserAccessor userAccessor = (UserAccessor) ComponentLocator.getComponent(UserAccessor.class);
    SearchResult<User> searchResult = userAccessor.getUsersByEmail(email);
    // When several users share an email, the order returned by the search decides whose keys drive
    // the encryption.
    Iterator<User> users = searchResult.pager().iterator();

    if (users.hasNext()) {
      User user = users.next();
      log.debug("Found user {} for email \"{}\".", user, email);

      // Check whether other users were supplied.
    
      if (users.hasNext()) {
        // The remaining results are read only to list every match in the warning. The first user
        // is kept regardless.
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
    // Null means no Confluence user owns this address, and loadUser passes it on unchanged.
    return null;
  }

  /**
   * Default super constructor.
   *
   * @param session mail session
   * @param message message to be send
   * @param address target address
   */
  public PgpMailEncryptor(Session session, MimeMessage message, Address address) {
    super(session, message, address);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getXencryptedMailValue(String encryptionAlgorithm) {
    // For example, host "host1" and algorithm "AES256" give "by S/Notify for Confluence at host1
    // using PGP encryption with AES256". An apostrophe added to the pattern would be treated as
    // MessageFormat quoting.
    return MessageFormat.format(XENCRPYTED_MAIL_VALUE, getHostName(), encryptionAlgorithm);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ConfluenceUser getUser() {
    // This throws ClassCastException if the base class returns a user that is not a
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
