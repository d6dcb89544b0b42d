package net.brilara.snotify.atlassian.gui.templates.handler;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Binds one form field to one stored setting. The field name is the handler's id; the view shows
 * {@link #getValue()}.
 *
 * @param <T> the type of the value
 */
public interface IValueHandler<T> {

	/**
	 * Gets the id, which is also the name of the form field.
	 *
	 * @return the id
	 */
	String getId();

	/**
	 * Gets the current value: the one read from the settings or the one received from the form.
	 *
	 * @return the value
	 */
	T getValue();

	/**
	 * Reads the value from the stored settings.
	 */
	void read();

	/**
	 * Takes the value from the submitted form.
	 *
	 * @param request the request holding the form parameters
	 */
	void receive(HttpServletRequest request);

	/**
	 * Stores the current value in the settings.
	 */
	void store();
}
