/*
 * Lets views and forms look up a field's value handler by id. getValue is a shortcut for when only
 * the value is needed.
 */
package net.brilara.snotify.atlassian.gui.templates.handler;

/**
 * Gives access to value handlers by their id.
 */
public interface IValueHandlerProvider {

	/**
	 * Gets the handler with the given id.
	 *
	 * @param <T> the type of the handler
	 * @param id the id of the handler
	 * @return the handler, or null if there is none with this id
	 */
	<T extends IValueHandler<?>> T getValueHandler(String id);

	/**
	 * Gets the current value of the handler with the given id.
	 *
	 * @param id the id of the handler
	 * @return the value, or null if there is no handler with this id
	 */
	default Object getValue(final String id) {
		final IValueHandler<?> handler = getValueHandler(id);
		// A missing handler and a handler holding null both return null, so callers can't tell the
		// two cases apart here.
		return handler == null ? null : handler.getValue();
	}
}
