/*
 * Stand-in support (no host type): the host's event publisher: delivers to @EventListener methods of registered listeners.
 */
package stubs.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

/**
 * Publishing calls, on the publishing thread, each public one-parameter method annotated with
 * {@link EventListener} whose parameter type accepts the event. A listener that throws is logged and
 * the others still run.
 */
public class StubEventPublisher implements EventPublisher {

    private static final Logger log = LoggerFactory.getLogger(StubEventPublisher.class);

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void publish(Object event) {
        if (event == null) {
            throw new NullPointerException("event");
        }
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        log.error("Listener {} failed on {}.", listener, event, e.getCause());
                    } catch (IllegalAccessException e) {
                        log.error("Listener method {} not accessible.", method, e);
                    }
                }
            }
        }
    }

    @Override
    public void register(Object listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        // A listener with no @EventListener methods is accepted here and simply never called; the
        // atlassian-event publisher throws IllegalArgumentException when it finds no listener
        // methods on a registered object.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }
}
