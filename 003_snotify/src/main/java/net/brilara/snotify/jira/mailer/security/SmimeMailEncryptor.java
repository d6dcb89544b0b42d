/*
 * Supplies the Jira-specific hooks of the S/MIME mail encryptor for one message and one recipient.
 * It resolves the recipient to a Jira user by email. When enabled, it builds an LDAP certificate
 * loader from the directory that user belongs to. Every setback in building that loader logs and
 * returns null, and none of them throw. These are a disabled flag, no user, an unknown directory,
 * a non-LDAP directory, and a connector configuration error. Header text and settings come from
 * the same PropertiesUtil stores as the PGP encryptor.
 */
package net.brilara.snotify.jira.mailer.security;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;
import javax.naming.ConfigurationException;

import net.brilara.snotify.atlassian.common.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.connector.LdapConnector;
import net.brilara.snotify.atlassian.common.security.key.SnotifySmimeKey;
import net.brilara.snotify.atlassian.mailer.encryptor.ASmimeMailEncryptor;
import net.brilara.snotify.atlassian.mailer.keysource.IKeyLoader;
import net.brilara.snotify.atlassian.mailer.keysource.smime.SmimeLdapLoader;
import net.brilara.snotify.jira.mailer.JiraUser;
import net.brilara.snotify.jira.mailer.util.PropertiesUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("nls")
public class SmimeMailEncryptor extends ASmimeMailEncryptor {

    private static final Logger log = LoggerFactory.getLogger(SmimeMailEncryptor.class);
    /**
     * Filled by MessageFormat with the host name as {0} and the algorithm as {1}.
     */
    private static final String XENCRPYTED_MAIL_VALUE = "by S/Notify for Jira at {0} using S/MIME encryption with {1}";
    
    /**
     * Looks up Jira users by the address's email and wraps the first match; returns null when none
     * match.
     */
    private static final JiraUser getUserForAddress(Address address) {
        // The search key is the address's full toString form. For an InternetAddress that carries
        // a personal name, this includes the name, not only the bare email.
        final String email = address.toString();
        final UserSearchService service =
                (UserSearchService) ComponentAccessor.getComponent(UserSearchService.class);
        final Iterator<ApplicationUser> users = service.findUsersByEmail(email).iterator();
        if (users.hasNext()) {
            // With several matches, the first one the search returns wins, so whose certificate is
            // used follows the search order.
            final ApplicationUser user = users.next();
            log.debug("Found user {} for email \"{}\".", user, email);
            // Log a warning if multiple users are found for the same email address
            if (users.hasNext()) {
                final List<ApplicationUser> logUsers = new ArrayList<>();
                logUsers.add(user);
                while (users.hasNext()) {
                    logUsers.add(users.next());
                }
                log.warn("Multiple users found for email {}. First user found used for encryption purposes, "
                        + "but this can be unpredictable: {}", email, logUsers);
            }
            return new JiraUser(user);
        }
        // Null here also makes createLdapLoader return null through its getUser check.
        log.error("No user found for email: {}", email);
        return null;
    }
    
    public SmimeMailEncryptor(MimeMessage message, Address address) {
        super(message.getSession(), message, address);
    }

    @Override
    protected String getXencryptedMailValue(String encryptionAlgorithm) {
        return MessageFormat.format(XENCRPYTED_MAIL_VALUE, getHostName(), encryptionAlgorithm);
    }

    @Override
    public JiraUser getUser() {
        // Narrows the base type to JiraUser, which is all loadUser in this class creates.
        return (JiraUser) super.getUser();
    }

    @Override
    protected JiraUser loadUser() {
        return getUserForAddress(getAddress());
    }

    @Override
    protected IKeyLoader<SnotifySmimeKey> createLdapLoader() {
        // The flag is checked first, so a disabled setup makes no user, directory or LDAP calls at
        // all.
        if (!getAppProperties().getBoolean("net.brilara.snotify.ldap.smime.query")) {
            log.debug("Retrieving certificate from LDAP server is disabled.");
            return null;
        }
        if (getUser() == null) {
            return null;
        }
        // Both values come from the Jira user's backing directory record. The directory ID selects
        // the directory, and the directory user name is what the loader is given to search for.
        final long directoryId = getUser().getActualUser().getDirectoryId();
        final String userName = getUser().getActualUser().getDirectoryUser().getName();
        final DirectoryManager manager =
                (DirectoryManager) ComponentAccessor.getComponent(DirectoryManager.class);
        final Directory directory;
        try {
            // An unknown directory ID is logged with its stack trace and ends in null instead of
            // propagating.
            directory = manager.findDirectoryById(directoryId);
        } catch (DirectoryNotFoundException e) {
            log.error("Could not find directory with ID " + directoryId + ". Error message: " + e.getMessage(), e);
            return null;
        }
        // Only directories that LdapConnector recognizes as LDAP connectors go further; internal
        // or other directory types yield null.
        if (!LdapConnector.isConnector(directory)) {
            log.debug("Directory {} is not connecting to an LDAP.", directory.getName());
            return null;
        }
        final LdapConnector connector;
        try {
            // A directory whose settings cannot form a connector is logged and yields null.
            connector = LdapConnector.createConnector(directory);
        } catch (ConfigurationException e) {
            log.error("Could not create an LDAP from directory " + directory.getName()
                    + ". Error message: " + e.getMessage());
            return null;
        }
        final SmimeLdapLoader loader = new SmimeLdapLoader(connector, userName);
        // The loader is also given the recipient address in its toString form, besides the user
        // name.
        loader.setEmail(getAddress().toString());
        // The expectP7bInLdap tweak is read here and passed to the loader as a boolean.
        loader.setExpectP7b(getAppProperties().getBoolean("net.brilara.snotify.tweak.expectP7bInLdap"));
        return loader;
    }

    @Override
    protected ISnotifyAppProperties getAppProperties() {
        // Both property sources are the shared PropertiesUtil instances, so createLdapLoader's
        // flags follow the app-wide settings.
        return PropertiesUtil.getAppProps();
    }

    @Override
    protected ISnotifyUserProperties getUserProperties() {
        return PropertiesUtil.getUserProps();
    }

}
