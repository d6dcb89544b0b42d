package net.brilara.cryptography.enums;

/**
 * The purpose a key is used for.
 */
public enum EKeyPurpose {
    /** Purpose not known; the key usage of a certificate is not checked. */
    UNKNOWN,

    /** Signing of messages. */
    SIGNING,

    /** Encryption of messages. */
    ENCRYPTION,

    /** Decryption of messages. */
    DECRYPTION;
}
