/*
 * Keeps the value handlers of one page keyed by id and runs read, receive or store on every one of
 * them in a single pass.
 */
package net.brilara.snotify.atlassian.gui.templates.handler.impl.provider;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import net.brilara.snotify.atlassian.gui.templates.handler.IValueHandler;
import net.brilara.snotify.atlassian.gui.templates.handler.IValueHandlerProvider;

/**
 * Holds the value handlers of a page by id and passes read, receive and store on to each of them, in
 * the order they were added.
 */
public class ValueHandlerContainer implements IValueHandlerProvider {

	/**
	 * LinkedHashMap keeps insertion order; a put with an existing id swaps the handler but keeps
	 * the handler's first position.
	 */
	private final Map<String, IValueHandler<?>> handlers = new LinkedHashMap<>();

	/**
	 * Adds a handler. A handler with the same id replaces the earlier one.
	 *
	 * @param handler the handler
	 */
	public void add(final IValueHandler<?> handler) {
		handlers.put(handler.getId(), handler);
	}

	/**
	 * Reads the values of all handlers from the stored settings.
	 */
	public void read() {
		for (final IValueHandler<?> handler : handlers.values()) {
			handler.read();
		}
	}

	/**
	 * Takes the values of all handlers from the submitted form.
	 *
	 * @param request the request holding the form parameters
	 */
	public void receive(final HttpServletRequest request) {
		for (final IValueHandler<?> handler : handlers.values()) {
			handler.receive(request);
		}
	}

	/**
	 * Stores the values of all handlers in the settings.
	 */
	public void store() {
		for (final IValueHandler<?> handler : handlers.values()) {
			handler.store();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends IValueHandler<?>> T getValueHandler(final String id) {
		// The cast is unchecked, so a wrong T surfaces as a ClassCastException where the caller
		// assigns the result; an unknown id gives null.
		return (T) handlers.get(id);
	}
}
