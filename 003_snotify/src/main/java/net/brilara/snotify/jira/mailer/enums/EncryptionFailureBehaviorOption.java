package net.brilara.snotify.jira.mailer.enums;

public enum EncryptionFailureBehaviorOption {
	/**
	 * In Mailer, ALLOW sends unencrypted mail, REPORT sends an info mail instead, and BLOCK sends
	 * nothing for that address.
	 */
	ALLOW, REPORT, BLOCK;
}
