package net.brilara.cryptography.enums;

/**
 * The source a key was loaded from. The names are stored in user properties and
 * are used as suffixes of message keys, so they must not change.
 */
public enum EKeySource {
    /** Source not known. */
    UNKNOWN,

    /** Uploaded by the user. */
    USER,

    /** Taken from a received email. */
    EMAIL,

    /** Loaded from a key store. */
    KEYSTORE,

    /** Loaded from a key server. */
    KEYSERVER,

    /** Loaded from an LDAP directory. */
    LDAP,

    /** Loaded from a configured standard LDAP directory. */
    STANDARD_LDAP,

    /** Loaded from the user directory of the host. */
    ATLASSIAN_DIRECTORY;
}
