/*
 * Wraps a Jira ApplicationUser so shared code can use it through IUser, and finds wrapped users by
 * email. An Address is first reduced to its email string. lookupUsers then asks Jira's
 * UserSearchService for the users with that email and keeps only the active ones, and lookupUser
 * narrows that list to one user or null. Two wrappers are compared by the wrapped user's key.
 */
package net.brilara.snotify.jira.common;

import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import jakarta.mail.Address;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.brilara.cryptography.util.MessageUtil;
import net.brilara.snotify.atlassian.common.user.IUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraUser implements IUser<ApplicationUser> {

    private static final Logger log = LoggerFactory.getLogger(JiraUser.class);

    public static final JiraUser lookupUser(Address address) {
        return lookupUser(MessageUtil.getEmail(address));
    }

    /**
     * Returns null when no active user has the email. When several do, the first in the service's
     * order is returned and a warning is logged, so which user is picked depends on that order.
     */
    public static final JiraUser lookupUser(String email) {
        List<JiraUser> users = lookupUsers(email);
        switch (users.size()) {
        case 0:
            log.info("No user found for email: {}", email);
            return null;
        case 1:
            return users.get(0);
        default:
            log.warn("Multiple users found for email {}. First user found is used, but this can be unpredictable: {}", email, users);
            return users.get(0);
        }
    }

    public static final List<JiraUser> lookupUsers(Address address) {
        return lookupUsers(MessageUtil.getEmail(address));
    }

    /**
     * A null email gives an immutable empty list without calling the service. Inactive matches are
     * logged and left out, so two matches where one is inactive return a list with one wrapper.
     */
    public static final List<JiraUser> lookupUsers(String email) {
        if (email == null) {
            return Collections.emptyList();
        }
        List<JiraUser> list = new ArrayList<>();
        UserSearchService service = ComponentAccessor.getComponent(UserSearchService.class);
        for (ApplicationUser user : service.findUsersByEmail(email)) {
            if (user.isActive()) {
                list.add(new JiraUser(user));
            } else {
                log.info("User {} is inactive. It will not be considered for email encryption.", user);
            }
        }
        log.debug("Found users for email \"{}\": {}", email, list);
        return list;
    }

    private final ApplicationUser user;

    /**
     * Rejects null with IllegalArgumentException, so each instance wraps a real user.
     */
    public JiraUser(ApplicationUser user) {
        if (user == null) {
            throw new IllegalArgumentException("User must not be null.");
        }
        this.user = user;
    }

    @Override
    public String getDisplayName() {
        return user.getDisplayName();
    }

    @Override
    public String getEmail() {
        return user.getEmailAddress();
    }

    @Override
    public ApplicationUser getActualUser() {
        return user;
    }

    @Override
    public String toString() {
        return user.toString();
    }

    /**
     * Hashes the wrapped user object itself, giving 31 * 1 + user.hashCode().
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((user == null) ? 0 : user.hashCode());
        return result;
    }

    /**
     * Two wrappers are equal when they are of the same class and their wrapped users have equal
     * keys. The user objects themselves are not compared here.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        JiraUser other = (JiraUser) obj;
        if (user == null) {
            if (other.user != null) {
                return false;
            }
        } else {
            String key = user.getKey();
            String otherKey = other.user.getKey();
            if (user == null) {
                if (other.user != null) {
                    return false;
                }
            } else if (!key.equals(otherKey)) {
                return false;
            }
        }
        return true;
    }

}
