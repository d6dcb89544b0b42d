/*
 * Stands in for the host type com.atlassian.plugin.PluginParseException so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PluginParseException(String message) {
        super(message);
    }
}
