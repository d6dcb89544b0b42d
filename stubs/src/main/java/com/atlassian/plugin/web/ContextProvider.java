/*
 * Stands in for the host type com.atlassian.plugin.web.ContextProvider so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.plugin.web;

import java.util.Map;

import com.atlassian.plugin.PluginParseException;

/** Adds the values a web panel's view needs to its render context. */
public interface ContextProvider {

    void init(Map<String, String> params) throws PluginParseException;

    Map<String, Object> getContextMap(Map<String, Object> context);
}
