package net.brilara.snotify.jira.mailer;

import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.Address;

import net.brilara.snotify.atlassian.common.IUser;
import net.brilara.snotify.atlassian.common.util.MessageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jira specific implementation of IUser
 * @see JiraUser
 *
 */
public class JiraUser implements IUser<ApplicationUser> {
	private static final Logger log = LoggerFactory.getLogger(JiraUser.class);
	private final ApplicationUser user;

	/**
	 * Lookup the first user matching an email address
	 * @param address The email address to be looked up
	 * @return An instance of JiraUser or null
	 */
	public static final JiraUser lookupUser(Address address) {
		return lookupUser(MessageUtil.getEmail(address));
	}

	/**
	 * Lookup the first user matching an email address
	 * @see UserSearchService#findUsersByEmail(String)
	 * @param email The email address to be looked up
	 * @return An instance of JiraUser or null
	 */
	public static final JiraUser lookupUser(String email) {
		List<JiraUser> users = lookupUsers(email);

		// Zero matches yields null, one yields that user, and several yield the first in the order
		// the search service returned them, logged as a warning.
		switch (users.size()) {
			case 0:
				log.info("No user found for email: {}", email);
				return null;
			case 1:
				return users.get(0);
			default:
				log.warn(
					"Multiple users found for email {}. First user found is used, but this can be unpredictable: {}",
					email, users);
				return users.get(0);
		}
	}

	/**
	 * Lookup all users matching an email address
	 * @see UserSearchService#findUsersByEmail(String)
	 * @param address The email address to be looked up
	 * @return A list with all found instances of JiraUser (can be empty)
	 */
	public static final List<JiraUser> lookupUsers(Address address) {
		return lookupUsers(MessageUtil.getEmail(address));
	}

	/**
	 * Lookup all users matching an email address
	 * @param email The email address to be looked up
	 * @return A list with all found instances of JiraUser (can be empty)
	 */
	public static final List<JiraUser> lookupUsers(String email) {
		// A null email returns an immutable empty list without calling the search service;
		// otherwise the result is a new modifiable list.
		if (email == null) {
			return Collections.emptyList();
		}

		List<JiraUser> list = new ArrayList<>();

		// The service is fetched on every call, so this class keeps no reference to it.
		final UserSearchService service = ComponentAccessor.getComponent(UserSearchService.class);
		for (final ApplicationUser user : service.findUsersByEmail(email)) {
			list.add(new JiraUser(user));
		}

		log.debug("Found users for email \"{}\": {}", email, list);

		return list;
	}

	public JiraUser(ApplicationUser user) {
		// Rejecting null here means the wrapped user is never null, so the getters use it without
		// checks.
		if (user == null) {
			throw new IllegalArgumentException("User must not be null.");
		}
		this.user = user;
	}

	@Override
	public String getDisplayName() {
		return this.user.getDisplayName();
	}

	@Override
	public String getEmail() {
		return this.user.getEmailAddress();
	}

	@Override
	public ApplicationUser getActualUser() {
		return this.user;
	}

	@Override
	public String toString() {
		return this.user.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.user == null) ? 0 : this.user.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison means an instance of a subclass is never equal to a JiraUser.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final JiraUser other = (JiraUser) obj;
		if (this.user == null) {
			if (other.user != null) {
				return false;
			}
		} else {
			// Two instances are equal when the keys of their wrapped users match.
			String key = this.user.getKey();
			String otherKey = other.user.getKey();
			if (this.user == null) {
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
