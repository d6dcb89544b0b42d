/*
 * Origins of a key; USER keys get their own reload rule in AbstractMailEncryptor.
 */
package net.brilara.snotify.confluence.mailer.enums;

public enum EncryptionKeySource {
	KEYSERVER, KEYSTORE, USER
}
