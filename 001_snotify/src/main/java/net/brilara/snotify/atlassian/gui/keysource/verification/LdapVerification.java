package net.brilara.snotify.atlassian.gui.keysource.verification;

import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.common.connector.LdapConnector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks an LDAP connector in two steps, connecting and then looking up the user; the lookup only
 * runs once the connection succeeded.
 */
public class LdapVerification extends AKeySourceVerification {

	private static final Logger log = LoggerFactory.getLogger(LdapVerification.class);

	private final LdapConnector connector;
	private String userName;

	/**
	 * The connector must not be null. The user name stays null until setUserName is called, and
	 * findUser then reports the no-user info.
	 */
	public LdapVerification(final LdapConnector connector, final ISnotifyI18n i18n) {
		super(i18n);
		if(connector == null) {
			throw new IllegalArgumentException("Connector must not be null.");
		}
		this.connector = connector;
		setUserName(userName);
		getBuilder().title("net.brilara.snotify.ldap-verification.title");
	}

	@Override
	protected void doVerify() throws Exception {
		log.debug("Using connector: {}", this.connector);
		this.canConnect();
	}

	/**
	 * Only the success path disconnects, inside finally, so a runtime exception from findUser
	 * still releases the connection.
	 */
	private void canConnect() {
		// Check if we can connect to LDAP location
		boolean canConnect;
		Exception error = null;
		try {
			log.debug("Connecting to LDAP location: {}", this.connector.getLdapUrl());
			this.connector.connect();
			// Connected successfully => can reach LDAP server
			canConnect = true;
		} catch (Exception e) {
			// Can not connect to LDAP server
			log.debug(
					"Could not connect to LDAP location " + this.connector.getLdapUrl() + ". Error message: "
							+ e.getMessage(),
					e);
			error = e;
			canConnect = false;
		}

		// Check if connection test was successful
		if (canConnect) {
			// Success
			getBuilder().success();
			getBuilder().subTitle("net.brilara.snotify.ldap-verification.canConnect.success.title");
			getBuilder().message("net.brilara.snotify.ldap-verification.canConnect.success.message",
					this.connector.getLdapUrl());
			build();

			try {
				// Try to find user if username is given
				this.findUser();
			} finally {
				this.connector.disconnect();
			}
		} else {
			// Error
			getBuilder().error();
			getBuilder().subTitle("net.brilara.snotify.ldap-verification.canConnect.exception.title");
			getBuilder().message("net.brilara.snotify.ldap-verification.canConnect.exception.message",
					this.connector.getLdapUrl(), error.getMessage());
			build();
		}
	}

	private void findUser() {
		// Check if user was given
		if (getUserName() == null) {
			// Info
			log.debug("No user was given, so can't check if user can be found in LDAP.");
			getBuilder().info();
			getBuilder().subTitle("net.brilara.snotify.ldap-verification.findUser.noUser.title");
			getBuilder().message("net.brilara.snotify.ldap-verification.findUser.noUser.message");
			build();
		} else {
			// Try to find user in LDAP
			final DirContext context = this.connector.getContext();
			// The user name is escaped so characters such as '*' or ')' cannot change the filter,
			// e.g. key "uid" and name "a*" give "uid=a\2a".
			final String userId = this.connector.getUserNameKey() + "=" + escapeFilterValue(getUserName());
			String filter = "(" + userId + ")";
			if (this.connector.getFilter() != null) {
				// The connector filter is ANDed in as is, e.g.
				// "(&(uid=jdoe)(objectClass=person))". It must already be a complete parenthesized
				// filter, or the result is malformed.
				filter = "(&" + filter + this.connector.getFilter() + ")";
			}
			// Subtree scope, at most 1 result, 10000 ms time limit, no attributes and no object
			// returned, no alias dereferencing. Only whether one entry exists matters.
			final SearchControls searchControls = new SearchControls(SearchControls.SUBTREE_SCOPE, 1, 10000,
					new String[] {}, false, false);
			final boolean found;
			try {
				log.debug("Looking up user at: {} {}", this.connector.getUserBase(), filter);
				found = context.search(this.connector.getUserBase(), filter, searchControls).hasMore();
			} catch (Exception e) {
				log.debug(
						"Could not look up user " + getUserName() + " at LDAP location " + this.connector.getLdapUrl()
								+ ". Error message: " + e.getMessage(),
						e);
				// Error
				getBuilder().error();
				getBuilder().subTitle("net.brilara.snotify.ldap-verification.findUser.exception.title");
				getBuilder().message("net.brilara.snotify.ldap-verification.findUser.exception.message",
						getUserName(), e.getMessage());
				build();
				return;
			}
			log.debug("Found user {}: {}", getUserName(), found);
			if (found) {
				// Success
				getBuilder().success();
				getBuilder().subTitle("net.brilara.snotify.ldap-verification.findUser.success.title");
				getBuilder().message("net.brilara.snotify.ldap-verification.findUser.success.message",
						getUserName());
			} else {
				// User not found
				getBuilder().warning();
				getBuilder().subTitle("net.brilara.snotify.ldap-verification.findUser.failure.title");
				getBuilder().message("net.brilara.snotify.ldap-verification.findUser.failure.message",
						getUserName());
			}
			build();
		}
	}

	/**
	 * Escapes the special characters of an LDAP filter value (RFC 4515).
	 */
	private static String escapeFilterValue(final String value) {
		// Each special character becomes a backslash and two hex digits, e.g. "(a)" gives
		// "\28a\29". The backslash itself is escaped first in effect, so an input "\28" is not
		// read as '('. value must not be null; findUser calls this only after its null check.
		final StringBuilder sb = new StringBuilder(value.length());
		for (final char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public LdapConnector getConnector() {
		return this.connector;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return this.userName;
	}

	/**
	 * @param userName the userName to set
	 */
	public void setUserName(final String userName) {
		this.userName = userName;
	}

}
