package net.brilara.snotify.jira.mailer.enums;

public enum EncryptionTypePriorityOption {
	/**
	 * The PREFERED values fall back to the other type only when the preferred key is not VALID.
	 */
	PGP_ONLY, PGP_PREFERED, SMIME_ONLY, SMIME_PREFERED;
}
