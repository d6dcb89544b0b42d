/*
 * Holds one string for a text field and moves it between the stored string setting and the
 * submitted form.
 */
package net.brilara.snotify.atlassian.gui.templates.handler.impl;

import jakarta.servlet.http.HttpServletRequest;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.gui.templates.handler.IValueHandler;

import org.apache.commons.lang3.StringUtils;

/**
 * Binds a text field to a string setting. A blank value is stored as null, which removes the setting.
 */
public class InputHandler implements IValueHandler<String> {

	private final String id;
	private final ISnotifyAppProperties appProps;
	private final EProperty property;
	/**
	 * Null until read or receive runs; a submitted form without this field also leaves it null.
	 */
	private String value;

	/**
	 * Creates the handler.
	 *
	 * @param id the id, which is also the name of the form field
	 * @param appProps the application properties
	 * @param property the setting the field stands for
	 */
	public InputHandler(final String id, final ISnotifyAppProperties appProps, final EProperty property) {
		this.id = id;
		this.appProps = appProps;
		this.property = property;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void read() {
		value = appProps.getString(property);
	}

	@Override
	public void receive(final HttpServletRequest request) {
		value = request.getParameter(id);
	}

	@Override
	public void store() {
		// Blank means null, empty or whitespace only: "  " removes the setting, while " host " is
		// stored with its spaces because nothing is trimmed. Subclasses that override getValue
		// don't change what is stored, since the field itself is passed.
		appProps.setString(property, StringUtils.isBlank(value) ? null : value);
	}
}
