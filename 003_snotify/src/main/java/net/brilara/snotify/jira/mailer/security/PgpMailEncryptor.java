/*
 * Supplies the Jira-specific hooks of the PGP mail encryptor for one message and one recipient
 * address. Its loadUser override finds the recipient's Jira user by email through
 * UserSearchService and wraps it in a JiraUser. getUser narrows the base class's user to that
 * type. The other overrides fill in the encryption header text and read application and user
 * settings from PropertiesUtil.
 */
package net.brilara.snotify.jira.mailer.security;

import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import net.brilara.snotify.atlassian.common.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.mailer.encryptor.APgpMailEncryptor;
import net.brilara.snotify.jira.mailer.JiraUser;
import net.brilara.snotify.jira.mailer.util.PropertiesUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("nls")
public class PgpMailEncryptor extends APgpMailEncryptor {

    private static final Logger log = LoggerFactory.getLogger(PgpMailEncryptor.class);
    /**
     * MessageFormat pattern: {0} is the host name and {1} the algorithm. For example,
     * getXencryptedMailValue("AES-256") yields "by S/Notify for Jira at " plus the host, then "
     * using PGP encryption with AES-256".
     */
    private static final String XENCRPYTED_MAIL_VALUE = "by S/Notify for Jira at {0} using PGP encryption with {1}";
    
    /**
     * Finds the Jira user by the address's bare email. Returns null if no user has that email.
     * With several matches, the first one the search returns is used, so whose key applies depends
     * on the search order.
     */
    private static final JiraUser getUserForAddress(Address address) {
        // An InternetAddress gives its bare address without any personal name; other Address types
        // fall back to their string form.
        final String email = address instanceof InternetAddress
                ? ((InternetAddress) address).getAddress() : address.toString();
        final UserSearchService service =
                (UserSearchService) ComponentAccessor.getComponent(UserSearchService.class);
        final Iterator<ApplicationUser> users = service.findUsersByEmail(email).iterator();
        if (users.hasNext()) {
            final ApplicationUser user = users.next();
            log.debug("Found user {} for email \"{}\".", user, email);
            // Log a warning if multiple users are found for the same email address
            if (users.hasNext()) {
                // The extra matches are gathered only for the warning; the first user found stays
                // the one returned.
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
        // No match yields null instead of an exception.
        log.error("No user found for email: {}", email);
        return null;
    }
    
    public PgpMailEncryptor(MimeMessage message, Address address) {
        super(message.getSession(), message, address);
    }

    @Override
    protected String getXencryptedMailValue(String encryptionAlgorithm) {
        return MessageFormat.format(XENCRPYTED_MAIL_VALUE, getHostName(), encryptionAlgorithm);
    }

    @Override
    public JiraUser getUser() {
        // Narrows the base type to JiraUser; loadUser in this class only produces JiraUser
        // instances or null.
        return (JiraUser) super.getUser();
    }

    @Override
    protected JiraUser loadUser() {
        return getUserForAddress(getAddress());
    }

    @Override
    protected ISnotifyAppProperties getAppProperties() {
        // Settings come from the shared PropertiesUtil stores, not from the mail session.
        return PropertiesUtil.getAppProps();
    }

    @Override
    protected ISnotifyUserProperties getUserProperties() {
        return PropertiesUtil.getUserProps();
    }

}
