/*
 * Stand-in for the host type com.atlassian.sal.api.component.ComponentLocator,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.sal.api.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Static registry of host components, by type and by component key. */
public abstract class ComponentLocator {

  private static final Map<Class<?>, Object> BY_TYPE = new ConcurrentHashMap<>();
  private static final Map<String, Object> BY_KEY = new ConcurrentHashMap<>();

  private ComponentLocator() {
  }

  /**
   * Set-up for tests and the example: registers the component under its type and, if the key is
   * not null, under the key as well. A null component removes both entries.
   */
  public static <T> void register(final Class<T> type, final String key, final T component) {
    if (component == null) {
      BY_TYPE.remove(type);
      if (key != null) {
        BY_KEY.remove(key);
      }
      return;
    }
    BY_TYPE.put(type, component);
    if (key != null) {
      BY_KEY.put(key, component);
    }
  }

  /** The component registered under the type, or null. */
  public static <T> T getComponent(final Class<T> type) {
    return type.cast(BY_TYPE.get(type));
  }

  /** The component registered under the key, or null. */
  public static <T> T getComponent(final Class<T> type, final String key) {
    return type.cast(BY_KEY.get(key));
  }
}
