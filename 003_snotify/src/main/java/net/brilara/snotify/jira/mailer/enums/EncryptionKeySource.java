/*
 * Marks a stored key's origin; USER keys reload from the repository only when custom user keys are
 * disallowed.
 */
package net.brilara.snotify.jira.mailer.enums;

public enum EncryptionKeySource {
	KEYSERVER, KEYSTORE, USER;
}
