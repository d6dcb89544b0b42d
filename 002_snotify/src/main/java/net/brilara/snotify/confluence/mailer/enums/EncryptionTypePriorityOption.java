/*
 * Order of S/MIME and PGP attempts that Mailer applies.
 */
package net.brilara.snotify.confluence.mailer.enums;

public enum EncryptionTypePriorityOption {
	PGP_ONLY, PGP_PREFERED, SMIME_ONLY, SMIME_PREFERED
}
