/*
 * Adapts a directory user to IUser, passing display name, email and the user object straight
 * through from the wrapped user.
 */
package net.brilara.snotify.atlassian.common.user;

import com.atlassian.crowd.model.user.User;

/**
 * Wraps a user of the host's user directory as an IUser. The constructor rejects null, so the
 * wrapped user is always set.
 */
public class AtlassianUser implements IUser<User> {

	private final User user;

	public AtlassianUser(User user) {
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
	public User getActualUser() {
		return user;
	}

	@Override
	public String toString() {
		// Delegated, so log lines that print an IUser show the directory user's own text.
		return user.toString();
	}
}
