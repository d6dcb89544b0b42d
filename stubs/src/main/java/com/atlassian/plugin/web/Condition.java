/*
 * Stands in for the host type com.atlassian.plugin.web.Condition so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.plugin.web;

import java.util.Map;

import com.atlassian.plugin.PluginParseException;

/** Decides whether a web fragment shows, for the given render context. */
public interface Condition {

    void init(Map<String, String> params) throws PluginParseException;

    boolean shouldDisplay(Map<String, Object> context);
}
