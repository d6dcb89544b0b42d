package net.brilara.snotify.confluence.common;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.user.EntityException;
import com.atlassian.user.User;
import com.atlassian.user.search.query.EmailTermQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import jakarta.mail.Address;

import net.brilara.cryptography.util.MessageUtil;
import net.brilara.snotify.atlassian.common.user.IUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceUser implements IUser<User> {
	
	
	private static final Logger log = LoggerFactory.getLogger(ConfluenceUser.class);
	
	
	/**
	 * Find the first user for an address.
	 * 
	 * 
	 * @param address The email address of the user.
	 * @return The user object, or empty if no user could be found.
	 */
	public static final Optional<ConfluenceUser> lookupUser(final Address address) {
		if (address == null) return Optional.empty();
		return Optional.ofNullable(lookupUser(MessageUtil.getEmail(address)));
	}
	
	
	/**
	 * Find the first user for an email address.
	 * 
	 * 
	 * @param email The email address of the user.
	 * @return The user object, or null if no user could be found.
	 */
	public static final ConfluenceUser lookupUser(final String email) {
		final List<ConfluenceUser> users = lookupUsers(email);
		// Several users sharing one email is not treated as an error. The first entry of the
		// accessor's list is returned, and all matches are logged.
		switch (users.size()) {
			case 0: {
				log.info("No user found for email: {}", email); //$NON-NLS-1$
				// Callers must handle null here; no exception is thrown for an unknown email.
				return null;
			}
			case 1: return users.get(0);
			default: {
				log.warn("Multiple users found for email {}. First user found is used, but this can be unpredictable: {}", //$NON-NLS-1$
						email, users);
				return users.get(0);
			}
		}
	}
	
	/**
	 * Find all users for an address.
	 * 
	 * 
	 * @param address The email address of the user.
	 * @return The list of users, or empty list if no users could be found.
	 */
	public static final List<ConfluenceUser> lookupUsers(final Address address) {
		return lookupUsers(MessageUtil.getEmail(address));
	}
	
	
	/**
	 * Find all users for an email address.
	 * 
	 * 
	 * @param email The email address.
	 * @return The list of users, or empty list if no users could be found.
	 */
	public static final List<ConfluenceUser> lookupUsers(final String email) {
		// A null email, and any lookup failure below, gives an empty list, so callers cannot tell
		// "no match" from "error". The empty list is immutable, while a successful result is a new
		// ArrayList.
		if (email == null) return Collections.emptyList();
		final UserAccessor userAccessor = ComponentLocator.getComponent(UserAccessor.class);
		final List<User> users;
		try {
			users = userAccessor.findUsersAsList(new EmailTermQuery(email));
		} catch (EntityException ex) {
			log.error("Could not get users for email \"" + email + "\". Error message: " + ex.getMessage(), ex); //$NON-NLS-1$ //$NON-NLS-2$
			return Collections.emptyList();
		}
		final List<ConfluenceUser> list = new ArrayList<>();
		for (final User user : users) {
			list.add(new ConfluenceUser(user));
		}
		log.debug("Found users for email \"{}\": {}", email, list); //$NON-NLS-1$
		return list;
	}
	
	
	// ---------------------------------------------------------------------------
	
	
	private final User user;
	
	
	public ConfluenceUser(final User user) {
		// Rejecting null here means every accessor below can dereference user without checks.
		if (user == null) throw new IllegalArgumentException("User must not be null."); //$NON-NLS-1$
		this.user = user;
	}
	
	
	@Override
	public String getDisplayName() {
		return user.getFullName();
	}
	
	
	@Override
	public String getEmail() {
		return user.getEmail();
	}
	
	
	@Override
	public User getActualUser() {
		return user;
	}
	
	
	/**
	 * The wrapped user as the host's Confluence user (looked up by name if it is none), or null.
	 */
	public com.atlassian.confluence.user.ConfluenceUser getAsConfluenceUser() {
		if (user instanceof com.atlassian.confluence.user.ConfluenceUser) return (com.atlassian.confluence.user.ConfluenceUser) user;
		return ComponentLocator.getComponent(UserAccessor.class).getUserByName(user.getName());
	}
	
	
	@Override
	public String toString() {
		return user.toString();
	}
	

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Equality and hash are delegated to the wrapped User, so two wrappers of the same user
		// collapse in sets and maps.
		result = prime * result + ((user == null) ? 0 : user.hashCode());
		return result;
	}

	
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Exact class comparison keeps a subclass instance from ever being equal to a
		// ConfluenceUser.
		if (getClass() != obj.getClass()) return false;
		final ConfluenceUser other = (ConfluenceUser) obj;
		if (user == null) {
			if (other.user != null) return false;
		} else if (!user.equals(other.user)) return false;
		return true;
	}
	
}
