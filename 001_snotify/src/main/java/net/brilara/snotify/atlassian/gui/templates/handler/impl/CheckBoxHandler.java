/*
 * Keeps one Boolean for a check box and moves it between the stored boolean setting and the
 * submitted form, following the read, receive and store cycle of the handler interface.
 */
package net.brilara.snotify.atlassian.gui.templates.handler.impl;

import jakarta.servlet.http.HttpServletRequest;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.gui.templates.handler.IValueHandler;

/**
 * Binds a check box to a boolean setting. A browser sends a check box only when it is checked, so a
 * present parameter means true and a missing one false. The value is never null.
 */
public class CheckBoxHandler implements IValueHandler<Boolean> {

	private final String id;
	private final ISnotifyAppProperties appProps;
	private final EProperty property;
	/**
	 * Starts false, so getValue before read or receive reports an unchecked box.
	 */
	private Boolean value = Boolean.FALSE;

	/**
	 * Creates the handler.
	 *
	 * @param id the id, which is also the name of the check box
	 * @param appProps the application properties
	 * @param property the setting the check box stands for
	 */
	public CheckBoxHandler(final String id, final ISnotifyAppProperties appProps, final EProperty property) {
		this.id = id;
		this.appProps = appProps;
		this.property = property;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public Boolean getValue() {
		return value;
	}

	@Override
	public void read() {
		value = appProps.getBoolean(property);
	}

	@Override
	public void receive(final HttpServletRequest request) {
		// Only presence counts: a parameter sent as "on" and one sent as an empty string both give
		// true.
		value = request.getParameter(id) != null;
	}

	@Override
	public void store() {
		// Stores whatever read or receive left, so calling store without either stores false.
		appProps.setBoolean(property, value);
	}
}
