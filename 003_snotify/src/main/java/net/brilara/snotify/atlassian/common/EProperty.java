/*
 * Enumerates every named setting as a relative key, a value type and an optional default in stored
 * string form. getKey builds the full storage key from the shared prefix, and the typed accessors
 * of the property stores read and write through that key. ASnotifyAppProperties applies getDefault
 * when nothing is stored, while the user and project stores do not. getProperty maps a relative
 * key back to its constant.
 */
package net.brilara.snotify.atlassian.common;

import java.util.Optional;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.snotify.atlassian.common.enums.EEncryptionFailureBehavior;
import net.brilara.snotify.atlassian.common.enums.EEncryptionTypePriority;

/**
 * All stored settings. The storage key is {@link Constants#PREFIX_PROP} followed by the relative
 * key, so values stored under the older keys stay readable. Every tweak except TWEAK_OVERVIEW has a
 * relative key starting with "tweak.", which is how {@link #getProperty(String)} reaches the tweaks.
 * Values are stored as strings: booleans as "true"/"false", numbers in decimal, enums by name.
 */
public enum EProperty {
	/**
	 * The storage key comes only from the relative key, not from the constant name. Changing a
	 * relative key changes getKey, so values already stored under the old key are no longer found.
	 */
	ALLOW_JSD_PGP_PUBLIC_KEY_OVERWRITE("allowJsdPgpPublicKeyOverwrite", Boolean.class),
	ALLOW_JSD_SMIME_CERTIFICATE_OVERWRITE("allowJsdSmimeCertificateOverwrite", Boolean.class),
	ALLOW_PASSWORD_RESET_MAIL("allowPasswordResetMail", Boolean.class),
	/**
	 * These two read as true through ASnotifyAppProperties.getBoolean while nothing is stored,
	 * because their default is "true"; properties without a default read as false there.
	 */
	ALLOW_PGP_PUBLIC_KEY_OVERWRITE("pgp.key.allowUserOverwrite", Boolean.class, "true"),
	ALLOW_SMIME_CERTIFICATE_OVERWRITE("smime.cert.allowUserOverwrite", Boolean.class, "true"),
	AMBIGUOUS_PROJECT_ENCRYPTION_STATE("ambiguousProjectEncryptionState", Boolean.class),
	DECORATE_RECEIVED_MAILS("decorateReceivedMails", Boolean.class),
	DEFAULT_PROJECT_ENCRYPTION_STATE("defaultProjectEncryptionState", Boolean.class),
	DEV_MODE("devMode", Boolean.class),
	DISABLE_SNOTIFY("disableSnotify", Boolean.class),
	/**
	 * byte[] properties are held as Base64 text; the user store's getBytes and setBytes keep them
	 * in the slot for values of any length.
	 */
	EMAIL_PGP_KEY("email.pgp.key", byte[].class),
	/**
	 * Long properties are parsed with Long.valueOf after trimming, and text that is no number
	 * reads as null.
	 */
	EMAIL_PGP_KEY_ID("email.pgp.key.id", Long.class),
	/**
	 * Enum properties are stored by constant name and read back with Enum.valueOf, which is
	 * case-sensitive.
	 */
	EMAIL_PGP_KEY_SOURCE("email.pgp.keySource", EKeySource.class),
	EMAIL_PGP_TIME_STAMP("email.pgp.timeStamp", Long.class),
	EMAIL_SMIME_CERT("email.smime.cert", byte[].class),
	EMAIL_SMIME_KEY_SOURCE("email.smime.keySource", EKeySource.class),
	EMAIL_SMIME_TIME_STAMP("email.smime.timeStamp", Long.class),
	ENABLE_PROJECT_SPECIFIC_ENCRYPTION("enableProjectSpecificEncryption", Boolean.class),
	/**
	 * An enum default must equal a constant name exactly: when nothing valid is stored, getEnum of
	 * the global store turns "ALLOW" into EEncryptionFailureBehavior.ALLOW.
	 */
	ENCRYPTION_FAILURE_BEHAVIOR("encryptionFailureBehavior", EEncryptionFailureBehavior.class, "ALLOW"),
	/**
	 * Likewise, this resolves to EEncryptionTypePriority.SMIME_PREFERRED when no valid value is
	 * stored globally.
	 */
	ENCRYPTION_TYPE_PRIORITY("encryptionTypePriority", EEncryptionTypePriority.class, "SMIME_PREFERRED"),
	EXPIRE_KEYS_PRIVATE_TIMESTAMP("expireKeysPrivateTimestamp", Long.class),
	EXPIRE_KEYS_PUBLIC_TIMESTAMP("mailer.expireKeys.timeStamp", Long.class),
	EXTRACT_CERTIFICATE_FROM_SIGNATURES("extractCertificateFromSignatures", Boolean.class),
	EXTRACT_PUBLIC_KEY_FROM_SIGNATURES("extractPublicKeyFromSignatures", Boolean.class),
	FREEZE_SNOTIFY("freezeSnotify", Boolean.class),
	GUI_KEY("guiKey", String.class),
	GUI_VERSION("guiVersion", String.class),
	LITE_MODE("lite.mode", Boolean.class),
	MAILER_VERSION("mailerVersion", String.class),
	NO_PROJECT_ENCRYPTION_STATE("noProjectEncryptionState", Boolean.class),
	PRIVATE_PGP_KEYSTORE_LOCATION("privatePgpKeystoreLocation", String.class),
	/**
	 * char[] marks a password; the global store keeps it as Base64 of its UTF-8 bytes and applies
	 * no default to it.
	 */
	PRIVATE_PGP_KEY_PASSWORD("privatePgpKeyPassword", char[].class),
	PRIVATE_SMIME_KEYSTORE_LOCATION("privateSmimeKeystoreLocation", String.class),
	PRIVATE_SMIME_KEY_PASSWORD("privateSmimeKeyPassword", char[].class),
	PROJECT_ENABLE_ENCRYPTION("projectEnableEncryption", Boolean.class),
	PUBLIC_KEYSERVER_PGP_LOCATION("pgp.keyserverLocation", String.class),
	PUBLIC_KEYSTORE_PGP_LOCATION("pgp.keystoreLocation", String.class),
	PUBLIC_KEYSTORE_PGP_TYPE("publicKeystorePgpType", String.class),
	PUBLIC_KEYSTORE_SMIME_LOCATION("smime.keystoreLocation", String.class),
	PUBLIC_KEYSTORE_SMIME_TYPE("publicKeystoreSmimeType", String.class),
	PUBLIC_LDAP_DN_SMIME("publicLdapDnSmime", String.class),
	PUBLIC_LDAP_FILTER_SMIME("publicLdapFilterSmime", String.class),
	PUBLIC_LDAP_HOST_SMIME("publicLdapHostSmime", String.class),
	PUBLIC_LDAP_LOGIN_PASSWORD_SMIME("publicLdapLoginPasswordSmime", char[].class),
	PUBLIC_LDAP_LOGIN_USER_SMIME("publicLdapLoginUserSmime", String.class),
	PUBLIC_LDAP_MAILATTR_SMIME("publicLdapMailattrSmime", String.class),
	PUBLIC_LDAP_PORT_SMIME("publicLdapPortSmime", Long.class),
	PUBLIC_LDAP_REFERRAL_SMIME("publicLdapReferralSmime", String.class),
	PUBLIC_LDAP_SSL_SMIME("publicLdapSslSmime", Boolean.class),
	REMOVE_SIGNATURES("removeSignatures", Boolean.class),
	REPORT_MESSAGE_SHOW_LINK("reportMessageShowLink", Boolean.class),
	SIGNING_ENABLED("signingEnabled", Boolean.class),
	SIGNING_SMIME_OPAQUE("signingSmimeOpaque", Boolean.class),
	SUBJECT_PROTECTION("subjectProtection", Boolean.class),
	SUBJECT_PROTECTION_KEEP_ID("subjectProtectionKeepId", Boolean.class),
	/**
	 * getProperty needs the full relative key including the "tweak." prefix: "tweak.dryRunMailer"
	 * finds TWEAK_DRY_RUN_MAILER, but "dryRunMailer" finds nothing.
	 */
	TWEAK_CERTIFICATION_REVOCATION_ENABLED("tweak.certificationRevocationEnabled", Boolean.class),
	TWEAK_DOMAIN_BLOCK_EMAILS("tweak.domainBlockEmails", String.class),
	TWEAK_DO_NOT_ENCODE_PGP_SEARCH_PARAMETER("tweak.doNotEncodePgpSearchParam", Boolean.class),
	TWEAK_DRY_RUN_MAILER("tweak.dryRunMailer", Boolean.class),
	TWEAK_EXPECT_P7B_IN_LDAP("tweak.expectP7bInLdap", Boolean.class),
	TWEAK_EXTERNAL_LDAP_INSECURE("tweak.externalLdapInsecure", Boolean.class),
	TWEAK_LDAP_CONTEXT_REFERRAL("tweak.ldapContextReferral", String.class),
	TWEAK_OVERVIEW("tweakOverview", String.class),
	TWEAK_PGP_ADDITIONAL_SIGN("tweak.pgpAdditionalSign", Boolean.class),
	TWEAK_PGP_BINARY_REGEX("tweak.pgpBinaryRegex", String.class),
	TWEAK_PGP_INLINE_SUPPORT("tweak.pgpInlineSupport", Boolean.class),
	TWEAK_PGP_PREFERRED_CIPHERS_ONLY("tweak.pgpPreferredCiphersOnly", Boolean.class),
	TWEAK_PGP_SYMMETRIC_KEY_ALGORITHM("tweak.pgpSymmetricKeyAlgorithm", Long.class),
	TWEAK_RECEIVED_MAILS_EXTENDED_DECORATION("tweak.receivedMailsExtendedDecoration", Boolean.class),
	TWEAK_REPORT_MESSAGE_ADDITIONAL_TEXT("tweak.reportMessageAdditionalText", String.class),
	TWEAK_REPORT_MESSAGE_DOMAIN_BLOCK_TEXT("tweak.reportMessageDomainBlockText", String.class),
	TWEAK_REPORT_MESSAGE_REPLACE_TEXT("tweak.reportMessageReplaceText", String.class),
	TWEAK_SIGN_BASE64_ENCODED("tweak.signBase64Encoded", Boolean.class),
	TWEAK_SKIP_ENCRYPTION_REGEX("tweak.skipEncryptionRegex", String.class),
	TWEAK_SMIME_ADDITIONAL_SIGN("tweak.smimeAdditionalSign", Boolean.class),
	TWEAK_SMIME_DOMAIN_CERTIFICATE("tweak.smimeDomainCertificate", String.class),
	TWEAK_SMIME_IGNORE_CERT_PATH_VALIDATION("tweak.smimeIgnoreCertPathValidation", Boolean.class),
	TWEAK_SMIME_OPAQUE_SIGN("tweak.smimeOpaqueSign", Boolean.class),
	TWEAK_SMIME_STRICT_CERTIFICATE_CHECKING("tweak.smimeStrictCertificateChecking", Boolean.class),
	TWEAK_SUBJECT_PROTECTION_METHOD("tweak.subjectProtectionMethod", String.class),
	TWEAK_SUBJECT_PROTECTION_REPLACEMENT("tweak.subjectProtectionReplacement", String.class),
	/**
	 * Its relative key ends in "DuringMailing" and so does not follow the constant's name; look it
	 * up by the key as written.
	 */
	TWEAK_URL_CONNECTION_TIMEOUT("tweak.urlConnectionTimeoutDuringMailing", Long.class),
	TWEAK_USER_DIRECTORY_INSECURE("tweak.userDirectoryInsecure", Boolean.class),
	USER_DIRECTORY_LDAP_QUERY_SMIME("ldap.smime.query", Boolean.class),
	/**
	 * A new constant needs a relative key unlike all others, since getProperty returns the first
	 * match in declaration order.
	 */
	WHITELIST_USER_GROUP("whitelistUserGroup", String.class);

	/**
	 * Appended to Constants.PREFIX_PROP by getKey and matched exactly by getProperty.
	 */
	private final String relativeKey;
	private final Class<?> type;
	// Raw default in stored form, or null.
	private final String defaultValue;

	EProperty(String relativeKey, Class<?> type) {
		// Properties declared without a default get null, so the global store's getters return
		// null or false when nothing is stored.
		this(relativeKey, type, null);
	}

	// The type names the value type (for enums the enum class); char[] marks a password.
	EProperty(String relativeKey, Class<?> type, String defaultValue) {
		this.relativeKey = relativeKey;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	/**
	 * Returns the full storage key.
	 */
	public String getKey() {
		// Built on each call; for example, ALLOW_PASSWORD_RESET_MAIL yields the prefix followed by
		// "allowPasswordResetMail".
		return Constants.PREFIX_PROP + relativeKey;
	}

	/**
	 * Returns the value type; char[] for a password.
	 */
	public Class<?> getType() {
		return type;
	}

	/**
	 * Returns the default in stored form, which typed getters use when nothing is stored, or null.
	 */
	public String getDefault() {
		// The global store's getString, getBoolean, getLong and getEnum fall back to this, while
		// its getPassword and the user and project stores ignore it.
		return defaultValue;
	}

	/**
	 * Finds the property whose relative key equals the given one exactly.
	 */
	public static Optional<EProperty> getProperty(String relativeKey) {
		// Scans all constants linearly on each call; a null or unknown key yields an empty
		// Optional, since equals(null) is false.
		for (EProperty prop : values()) {
			if (prop.relativeKey.equals(relativeKey)) {
				return Optional.of(prop);
			}
		}
		return Optional.empty();
	}
}
