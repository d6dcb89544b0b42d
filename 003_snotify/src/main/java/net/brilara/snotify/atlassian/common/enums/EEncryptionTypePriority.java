/*
 * Lists which of PGP and S/MIME to use; values are stored by constant name.
 */
package net.brilara.snotify.atlassian.common.enums;

public enum EEncryptionTypePriority {
	/**
	 * The PREFERRED values fall back to the other type only when the preferred key is not VALID.
	 */
	PGP_ONLY, PGP_PREFERRED, SMIME_ONLY, SMIME_PREFERRED;
}
