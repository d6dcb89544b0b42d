/*
 * An input handler whose view value is never null. getValue turns a null into "" so the view can
 * compare it with each button's value.
 */
package net.brilara.snotify.atlassian.gui.templates.handler.impl;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;

/**
 * Binds a group of radio buttons to a string setting. The value is the one of the checked button. It is
 * never null: with no button checked and nothing stored it is the empty string.
 */
public class RadioHandler extends InputHandler {

	/**
	 * Creates the handler.
	 *
	 * @param id the id, which is also the name of the radio buttons
	 * @param appProps the application properties
	 * @param property the setting the buttons stand for
	 */
	public RadioHandler(final String id, final ISnotifyAppProperties appProps, final EProperty property) {
		super(id, appProps, property);
	}

	@Override
	public String getValue() {
		final String value = super.getValue();
		// Only the view sees the empty string. store reads InputHandler's own field, so a null
		// value is still stored as null.
		return value == null ? "" : value;
	}
}
