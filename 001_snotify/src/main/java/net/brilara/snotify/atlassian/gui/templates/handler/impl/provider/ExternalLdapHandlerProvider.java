/*
 * Builds the handlers of the external S/MIME LDAP form once and keeps them in a container, which
 * carries out read, receive and store in the order the handlers were added. buildConnector turns
 * the handlers' current values, whether read or received, into an unconnected LdapConnector.
 * isValid tells whether the form names a host at all. The ids serve both as the form field names
 * and as the keys passed to getValue.
 */
package net.brilara.snotify.atlassian.gui.templates.handler.impl.provider;

import jakarta.servlet.http.HttpServletRequest;

import javax.naming.ConfigurationException;

import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ASnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.gui.templates.handler.IValueHandler;
import net.brilara.snotify.atlassian.gui.templates.handler.IValueHandlerProvider;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.CheckBoxHandler;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.InputHandler;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.PasswordHandler;

import org.apache.commons.lang3.StringUtils;

/**
 * The form fields of the external LDAP directory holding public S/MIME certificates, and the
 * connector built from their current values.
 */
public class ExternalLdapHandlerProvider implements IValueHandlerProvider {

	private static final String HOST_ID = "smimePublicLdapHost";
	private static final String PORT_ID = "smimePublicLdapPort";
	private static final String SSL_ID = "smimePublicLdapSsl";
	private static final String DN_ID = "smimePublicLdapDn";
	private static final String FILTER_ID = "smimePublicLdapFilter";
	private static final String LOGIN_USER_ID = "smimePublicLdapLoginUser";
	private static final String LOGIN_PASSWORD_ID = "smimePublicLdapLoginPassword";
	private static final String REFERRAL_ID = "smimePublicLdapReferral";
	private static final String MAIL_ATTR_ID = "smimePublicLdapMailAttr";

	/**
	 * Holds the handlers in insertion order, so the host is always read, received and stored first
	 * and the mail attribute last.
	 */
	private final ValueHandlerContainer container = new ValueHandlerContainer();

	/**
	 * Creates the handlers.
	 *
	 * @param appProps the application properties; passwords need the abstract base, which stores them
	 */
	public ExternalLdapHandlerProvider(final ISnotifyAppProperties appProps) {
		container.add(new InputHandler(HOST_ID, appProps, EProperty.PUBLIC_LDAP_HOST_SMIME));
		container.add(new InputHandler(PORT_ID, appProps, EProperty.PUBLIC_LDAP_PORT_SMIME));
		container.add(new CheckBoxHandler(SSL_ID, appProps, EProperty.PUBLIC_LDAP_SSL_SMIME));
		container.add(new InputHandler(DN_ID, appProps, EProperty.PUBLIC_LDAP_DN_SMIME));
		container.add(new InputHandler(FILTER_ID, appProps, EProperty.PUBLIC_LDAP_FILTER_SMIME));
		container.add(new InputHandler(LOGIN_USER_ID, appProps, EProperty.PUBLIC_LDAP_LOGIN_USER_SMIME));
		// The cast fails with a ClassCastException at construction when appProps does not extend
		// ASnotifyAppProperties.
		container.add(new PasswordHandler(LOGIN_PASSWORD_ID, (ASnotifyAppProperties) appProps,
				EProperty.PUBLIC_LDAP_LOGIN_PASSWORD_SMIME));
		container.add(new InputHandler(REFERRAL_ID, appProps, EProperty.PUBLIC_LDAP_REFERRAL_SMIME));
		container.add(new InputHandler(MAIL_ATTR_ID, appProps, EProperty.PUBLIC_LDAP_MAILATTR_SMIME));
	}

	/**
	 * Reads the values from the stored settings.
	 */
	public void read() {
		container.read();
	}

	/**
	 * Takes the values from the submitted form.
	 *
	 * @param request the request holding the form parameters
	 */
	public void receive(final HttpServletRequest request) {
		container.receive(request);
	}

	/**
	 * Stores the values in the settings.
	 */
	public void store() {
		container.store();
	}

	/**
	 * Checks if an external LDAP directory is set, that is, if a host is given.
	 *
	 * @return true, if the host is not blank
	 */
	public boolean isValid() {
		// Only the host is checked, so a valid form may still fail in buildConnector when the port
		// is not a number.
		return StringUtils.isNotBlank((String) getValue(HOST_ID));
	}

	/**
	 * Builds a connector from the current values.
	 *
	 * @return the connector, not yet connected
	 * @throws ConfigurationException if the port is not a number
	 */
	public LdapConnector buildConnector() throws ConfigurationException {
		// trimToEmpty turns null into "" and drops surrounding spaces: " 389 " becomes 389, while
		// a missing port gives "" and fails parsing.
		final String port = StringUtils.trimToEmpty((String) getValue(PORT_ID));
		final LdapConnector connector = new LdapConnector();
		try {
			// The port is parsed first, so a bad port throws before any other setter runs.
			connector.setPort(Integer.parseInt(port));
		} catch (final NumberFormatException e) {
			// The message quotes the trimmed text, e.g. "The port is not a number: ldap".
			throw new ConfigurationException("The port is not a number: " + port);
		}
		// The host is passed on unchanged, not trimmed.
		connector.setHost((String) getValue(HOST_ID));
		connector.setSsl((Boolean) getValue(SSL_ID));
		connector.setDn((String) getValue(DN_ID));
		connector.setFilter((String) getValue(FILTER_ID));
		connector.setLoginUser((String) getValue(LOGIN_USER_ID));
		// PasswordHandler hands out a clone, so the connector gets its own array.
		connector.setLoginPassword((char[]) getValue(LOGIN_PASSWORD_ID));
		connector.setReferral((String) getValue(REFERRAL_ID));
		return connector;
	}

	@Override
	public <T extends IValueHandler<?>> T getValueHandler(final String id) {
		return container.getValueHandler(id);
	}
}
