/*
 * Names become CSS class suffixes in lower case, such as aui-message-warning.
 */
package net.brilara.snotify.atlassian.gui.keysource.verification;

/**
 * The kind of a verification result, from good to bad.
 */
public enum EVerificationStatusType {
	SUCCESS, INFO, WARNING, ERROR
}
