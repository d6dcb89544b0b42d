/*
 * Lists the choices for a recipient whose mail cannot be encrypted; values are stored by constant
 * name.
 */
package net.brilara.snotify.atlassian.common.enums;

public enum EEncryptionFailureBehavior {
	/**
	 * In Mailer, ALLOW sends unencrypted mail, REPORT sends an info mail instead, and BLOCK sends
	 * nothing for that address.
	 */
	ALLOW, REPORT, BLOCK;
}
