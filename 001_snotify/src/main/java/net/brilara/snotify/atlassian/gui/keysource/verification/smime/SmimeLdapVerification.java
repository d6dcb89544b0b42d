/*
 * Tests an S/MIME LDAP key source as a chain of steps: connect with the loader's connector, search
 * for one entry matching the user filter, and, if one is found, hand the certificate the loader
 * returns for the user to verifyKey. Each step builds one result, and the next step runs only
 * after a success. The connector taken from the loader at construction is the one connected and
 * later disconnected, and the loader's loadKey call happens before that disconnect. The email set
 * with setEmail appears only in messages and in the pair given to loadKey.
 */
package net.brilara.snotify.atlassian.gui.keysource.verification.smime;

import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.loader.smime.SmimeLdapLoader;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.gui.keysource.verification.AKeySourceVerification;
import net.brilara.snotify.atlassian.gui.keysource.verification.EVerificationStatusType;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the LDAP connector of an S/MIME loader in three steps, connecting, looking up the user
 * and loading the user's certificate; each step only runs once the one before succeeded.
 */
public class SmimeLdapVerification extends AKeySourceVerification {

	private static final Logger log = LoggerFactory.getLogger(SmimeLdapVerification.class);

	private final SmimeLdapLoader loader;
	/**
	 * Taken from the loader once in the constructor; connect, search and disconnect all go through
	 * this same instance.
	 */
	private final LdapConnector connector;
	// The filter finding the user's entry; the caller escapes its values.
	private final String userFilter;
	private String email;
	/**
	 * Status of the not-found result: WARNING unless setUserNotFoundStatus replaces it. The found
	 * and exception results keep their fixed statuses.
	 */
	private EVerificationStatusType userNotFoundStatus = EVerificationStatusType.WARNING;

	/**
	 * The loader must not be null. Without a user filter, findUser reports the no-user info.
	 */
	public SmimeLdapVerification(final SmimeLdapLoader loader, final String userFilter, final ISnotifyI18n i18n) {
		super(i18n);
		if(loader == null) {
			throw new IllegalArgumentException("Loader must not be null.");
		}
		this.loader = loader;
		this.connector = loader.getConnector();
		this.userFilter = userFilter;
		getBuilder().title("net.brilara.snotify.ldap-verification.title");
	}

	@Override
	protected void doVerify() throws Exception {
		log.debug("Using connector: {}", this.connector);
		// canConnect catches connection failures and search failures itself and reports them. Only
		// failures from later calls, such as loadKey or verifyKey, can leave doVerify as
		// exceptions.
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
			// Kept so the error result below can quote the exception's message; it is non-null
			// whenever canConnect is false.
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
				// Runs after findUser returns or throws, so loadKey and verifyKey both finish
				// before the disconnect.
				this.connector.disconnect();
			}
		} else {
			// Error
			getBuilder().error();
			getBuilder().subTitle("net.brilara.snotify.ldap-verification.canConnect.exception.title");
			// The URL and the caught exception's message fill the error message. The exception's
			// message may itself be null.
			getBuilder().message("net.brilara.snotify.ldap-verification.canConnect.exception.message",
					this.connector.getLdapUrl(), error.getMessage());
			build();
		}
	}

	private void findUser() {
		// Check if user was given
		if (this.userFilter == null) {
			// Info
			log.debug("No user was given, so can't check if user can be found in LDAP.");
			getBuilder().info();
			getBuilder().subTitle("net.brilara.snotify.ldap-verification.findUser.noUser.title");
			getBuilder().message("net.brilara.snotify.ldap-verification.findUser.noUser.message");
			build();
		} else {
			// Try to find user in LDAP
			final DirContext context = this.connector.getContext();
			// Starts as the user filter alone and is searched unchanged when the connector has no
			// filter.
			String filter = this.userFilter;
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
				// hasMore is true when at least one entry under the user base matches the filter.
				found = context.search(this.connector.getUserBase(), filter, searchControls).hasMore();
			} catch (Exception e) {
				log.debug(
						"Could not look up user " + getEmail() + " at LDAP location " + this.connector.getLdapUrl()
								+ ". Error message: " + e.getMessage(),
						e);
				// Error
				getBuilder().error();
				getBuilder().subTitle("net.brilara.snotify.ldap-verification.findUser.exception.title");
				getBuilder().message("net.brilara.snotify.ldap-verification.findUser.exception.message",
						getEmail(), e.getMessage());
				build();
				return;
			}
			log.debug("Found user {}: {}", getEmail(), found);
			if (found) {
				// Success
				getBuilder().success();
				getBuilder().subTitle("net.brilara.snotify.ldap-verification.findUser.success.title");
				getBuilder().message("net.brilara.snotify.ldap-verification.findUser.success.message",
						getEmail());
			} else {
				// User not found
				getBuilder().status(this.userNotFoundStatus);
				getBuilder().subTitle("net.brilara.snotify.ldap-verification.findUser.failure.title");
				getBuilder().message("net.brilara.snotify.ldap-verification.findUser.failure.message",
						getEmail());
			}
			// One build serves both branches above, so exactly one findUser result is emitted
			// before any key check.
			build();
			if (found) {
				// The user is there, so check the certificate the loader finds for the user
				verifyKey(this.loader.loadKey(Pair.of(this.userFilter, getEmail())), ECryptographyType.SMIME);
			}
		}
	}

	public LdapConnector getConnector() {
		return this.connector;
	}

	/**
	 * @return the email
	 */
	public String getEmail() {
		return this.email;
	}

	/**
	 * @param email the email to set
	 */
	public void setEmail(final String email) {
		this.email = email;
	}

	/**
	 * @param userNotFoundStatus the kind of the result when the user is not found
	 */
	public void setUserNotFoundStatus(final EVerificationStatusType userNotFoundStatus) {
		this.userNotFoundStatus = userNotFoundStatus;
	}

}
