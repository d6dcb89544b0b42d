/*
 * A string input handler for a select box. The type parameter E only types the handler; reading,
 * receiving and storing are InputHandler's. The value therefore stays the constant's name as a
 * plain string, and a blank choice is stored as null.
 */
package net.brilara.snotify.atlassian.gui.templates.handler.impl;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;

/**
 * Binds a select box to an enum setting. The value is the name of the constant; without a stored value
 * it is the default of the setting. The view lists the options.
 *
 * @param <E> the enum type of the setting
 */
public class EnumHandler<E extends Enum<E>> extends InputHandler {

	/**
	 * Creates the handler.
	 *
	 * @param id the id, which is also the name of the select box
	 * @param appProps the application properties
	 * @param property the setting the select box stands for
	 */
	public EnumHandler(final String id, final ISnotifyAppProperties appProps, final EProperty property) {
		super(id, appProps, property);
	}
}
