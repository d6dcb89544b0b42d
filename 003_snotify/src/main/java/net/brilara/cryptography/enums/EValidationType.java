package net.brilara.cryptography.enums;

/**
 * The checks a signature validation can pass.
 */
public enum EValidationType {
    /** A key to validate the signature was found. */
    CAN_VALIDATE,

    /** The signature matches the content. */
    SIGNATURE,

    /** The key belongs to the sender's email address. */
    EMAIL_ADDRESS,

    /** The key is trusted. */
    TRUST;
}
