package net.brilara.cryptography.enums;

/**
 * The cryptography used for a message or a key.
 */
public enum ECryptographyType {
    /** No cryptography. */
    NONE,

    /** OpenPGP. */
    PGP,

    /** S/MIME. */
    SMIME;
}
