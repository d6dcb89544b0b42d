/*
 * How Mailer treats a recipient without a usable key: send the original, send a notice, or drop
 * the recipient.
 */
package net.brilara.snotify.confluence.mailer.enums;

public enum EncryptionFailureBehaviorOption {
	ALLOW, REPORT, BLOCK
}
