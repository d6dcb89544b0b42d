/*
 * Stands in for the host type com.atlassian.event.api.EventPublisher so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.event.api;

public interface EventPublisher {

    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
