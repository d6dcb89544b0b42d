/*
 * Holds a password field's characters as a char array and moves them between the stored password
 * setting and the submitted form.
 */
package net.brilara.snotify.atlassian.gui.templates.handler.impl;

import jakarta.servlet.http.HttpServletRequest;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ASnotifyAppProperties;
import net.brilara.snotify.atlassian.gui.templates.handler.IValueHandler;

/**
 * Binds a password field to a password setting. The value is handed out as a copy, so a caller may
 * wipe it after use. An empty field is stored as null, which removes the password.
 */
public class PasswordHandler implements IValueHandler<char[]> {

	private final String id;
	private final ASnotifyAppProperties appProps;
	private final EProperty property;
	private char[] value;

	/**
	 * Creates the handler.
	 *
	 * @param id the id, which is also the name of the password field
	 * @param appProps the application properties, which store passwords
	 * @param property the setting the field stands for
	 */
	public PasswordHandler(final String id, final ASnotifyAppProperties appProps, final EProperty property) {
		this.id = id;
		this.appProps = appProps;
		this.property = property;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public char[] getValue() {
		// Each call returns a new clone, so wiping a returned array leaves the held value intact;
		// a null value is returned as null.
		return value == null ? null : value.clone();
	}

	@Override
	public void read() {
		value = appProps.getPassword(property);
	}

	@Override
	public void receive(final HttpServletRequest request) {
		final String parameter = request.getParameter(id);
		// A missing parameter and an empty one both give null. A value of only spaces is kept,
		// unlike under InputHandler's blank rule.
		value = parameter == null || parameter.isEmpty() ? null : parameter.toCharArray();
	}

	@Override
	public void store() {
		// Hands over the held array itself, not a clone.
		appProps.setPassword(property, value);
	}
}
