/*
 * Turns a host user directory's configuration attributes into an LdapConnector. isConnector is a
 * cheap check for a suitable directory. createConnector validates the URL and base DN, then copies
 * host, port, encryption, search DN, filter, login and referral settings into a new connector.
 */
package net.brilara.snotify.atlassian.common.connector;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;

import java.net.URI;
import java.net.URISyntaxException;

import javax.naming.ConfigurationException;

import net.brilara.cryptography.connector.LdapConnector;

import org.apache.commons.lang3.StringUtils;

/**
 * An LDAP connector configured from a user directory of the host that reads an LDAP server. The
 * settings are the directory's LDAP attributes. The trust check is disabled here, so callers decide
 * about it with their own setting.
 */
public class AtlassianLdapConnector extends LdapConnector {

	// Attribute names of an LDAP directory's configuration.
	private static final String URL = "ldap.url";
	private static final String SECURE = "ldap.secure";
	private static final String REFERRAL = "ldap.referral";
	private static final String BASE_DN = "ldap.basedn";
	private static final String LOGIN_USER = "ldap.userdn";
	private static final String LOGIN_PASSWORD = "ldap.password";
	private static final String USER_DN = "ldap.user.dn";
	private static final String USER_FILTER = "ldap.user.filter";
	private static final String USER_NAME = "ldap.user.username";

	/**
	 * True for a directory that reads an LDAP server (connector or delegating) and names its URL.
	 */
	public static boolean isConnector(Directory directory) {
		// Does not check the base DN, so a directory accepted here can still make createConnector
		// throw.
		return directory != null
			&& (directory.getType() == DirectoryType.CONNECTOR || directory.getType() == DirectoryType.DELEGATING)
			&& StringUtils.isNotBlank(directory.getValue(URL));
	}

	/**
	 * @throws ConfigurationException if the directory names no usable URL or no base DN
	 */
	public static AtlassianLdapConnector createConnector(Directory directory) throws ConfigurationException {
		// The directory must not be null; isConnector is the null-safe check.
		String url = directory.getValue(URL);
		String baseDn = directory.getValue(BASE_DN);
		if (StringUtils.isBlank(url) || StringUtils.isBlank(baseDn)) {
			throw new ConfigurationException("Directory " + directory.getName() + " names no LDAP URL or base DN.");
		}
		URI uri;
		try {
			uri = new URI(url.trim());
		} catch (URISyntaxException e) {
			throw new ConfigurationException("Directory " + directory.getName() + " has an invalid LDAP URL: " + url);
		}
		// A URL such as "ldap:server" parses but has no host, because it is opaque.
		if (uri.getHost() == null) {
			throw new ConfigurationException("Directory " + directory.getName() + " has an LDAP URL without host: " + url);
		}

		AtlassianLdapConnector connector = new AtlassianLdapConnector();
		connector.setHost(uri.getHost());
		// getPort returns -1 when the URL names no port, and that value is passed on unchanged.
		connector.setPort(uri.getPort());
		connector.setSsl("ldaps".equalsIgnoreCase(uri.getScheme()) || Boolean.parseBoolean(directory.getValue(SECURE)));
		String userDn = directory.getValue(USER_DN);
		// Example: user DN "ou=people" and base DN "dc=corp" give "ou=people,dc=corp"; a blank
		// user DN searches the base DN itself.
		connector.setDn(StringUtils.isBlank(userDn) ? baseDn : userDn + "," + baseDn);
		connector.setFilter(StringUtils.trimToNull(directory.getValue(USER_FILTER)));
		connector.setLoginUser(StringUtils.trimToNull(directory.getValue(LOGIN_USER)));
		String password = directory.getValue(LOGIN_PASSWORD);
		// The password is not trimmed, and an empty value becomes an empty array, not null.
		connector.setLoginPassword(password == null ? null : password.toCharArray());
		// "follow" and "ignore" are the JNDI referral modes; any value other than "true" ignores
		// referrals.
		connector.setReferral(Boolean.parseBoolean(directory.getValue(REFERRAL)) ? "follow" : "ignore");
		connector.setUserNameKey(directory.getValue(USER_NAME));
		connector.setDisableTrustCheck(true);
		return connector;
	}
}
