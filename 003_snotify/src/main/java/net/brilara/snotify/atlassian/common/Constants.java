/*
 * Shared string constants: a property prefix, keystore type names, certificate object identifiers,
 * manifest attribute keys, cache names, custom mailer headers, MIME header names, MIME content
 * types and the UTF-8 charset. The header-name arrays group header names for copying between
 * parts; for example, PgpMailDecryptor passes STRUCTURAL_MIME_HEADERS to
 * MessageUtil.copyNonMatchingHeaders after it rebuilds a decrypted container.
 */
package net.brilara.snotify.atlassian.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Constants {

	// config
	public static final String PREFIX_PROP = "net.brilara.snotify.";

	// Keystore
	public static final String BOUNCY_CASTLE_KEYSTORE_TYPE = "BKS";
	public static final String P12_KEYSTORE_TYPE = "PKCS12";
	public static final String P7_KEYSTORE_TYPE = "PKCS7";

	// Certificate specific
	public static final String X509_FACTORY_KEY = "X.509";
	public static final String OID_KEY_USAGE = "2.5.29.15";
	public static final String OID_EXTENDED_KEY_USAGE = "2.5.29.37";
	public static final String OID_EXTENDED_KEY_USAGE_EMAIL = "1.3.6.1.5.5.7.3.4";
	public static final String OID_PKCS7_SIGNED_DATA = "1.2.840.113549.1.7.2";
	public static final String OID_PKCS7_ENVELOPED_DATA = "1.2.840.113549.1.7.3";

	public static final String ORACLE_PUBLIC_CERT_RESOURCE_LOCATION = "/jce-codesign-brilara-sw.cer";

	// Artifact meta data
	public static final String MANIFEST_BUNDLE_VERSION_PROP = "Bundle-Version";
	public static final String MANIFEST_COMPILE_TIME_PROP = "Compile-Time";

	// Caching
	public static final String CACHE_INCOMING_MAIL_SMIME = "net.brilara.snotify.cache.smime.incomingMail";
	/**
	 * Kept distinct from the S/MIME cache name so the two protocols use separate caches.
	 */
	public static final String CACHE_INCOMING_MAIL_PGP = "net.brilara.snotify.cache.pgp.incomingMail";

	// Mailer
	public static final String MAILER_IGNORE_MAIL_HEADER = "X-SNotify-Do-Not-Send";
	public static final String MAILER_XENCRPYTED_MAIL_HEADER = "X-Encrypted";

	// Mail header keys
	public static final String MIME_HEADER_MIME_VERSION = "MIME-Version";
	public static final String MIME_HEADER_MESSAGE_ID = "Message-ID";
	public static final String MIME_HEADER_TO = "To";
	public static final String MIME_HEADER_FROM = "From";
	public static final String MIME_HEADER_SUBJECT = "Subject";
	/**
	 * MIME header names compare case-insensitively, so "CC" also finds a "Cc" header.
	 */
	public static final String MIME_HEADER_CC = "CC";
	public static final String MIME_HEADER_DATE = "Date";
	public static final String MIME_HEADER_REPLY_TO = "Reply-To";
	public static final String MIME_HEADER_FOLLOW_UP = "Followup-To";
	public static final String MIME_HEADER_RECEIVED = "Received";
	public static final String MIME_HEADER_CONTENT_TYPE = "Content-Type";
	public static final String MIME_HEADER_CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
	public static final String MIME_HEADER_CONTENT_DISPOSITION = "Content-Disposition";
	public static final String MIME_HEADER_CONTENT_ID = "Content-ID";
	public static final String MIME_HEADER_CONTENT_DESCRIPTION = "Content-Description";

	/**
	 * The five Content-* headers that describe a part's body rather than the message.
	 */
	public static final String[] STRUCTURAL_MIME_HEADERS = new String[] { MIME_HEADER_CONTENT_TYPE,
		MIME_HEADER_CONTENT_TRANSFER_ENCODING, MIME_HEADER_CONTENT_DISPOSITION, MIME_HEADER_CONTENT_ID,
		MIME_HEADER_CONTENT_DESCRIPTION };

	public static final String[] USER_FACING_MIME_HEADERS = new String[] { MIME_HEADER_SUBJECT, MIME_HEADER_FROM,
		MIME_HEADER_TO, MIME_HEADER_CC, MIME_HEADER_DATE, MIME_HEADER_REPLY_TO, MIME_HEADER_FOLLOW_UP };

	/**
	 * The two arrays above joined in the same order, written out instead of built from them, so
	 * any change to either must be repeated here.
	 */
	public static final String[] STRUCTURAL_AND_USER_FACING_MIME_HEADERS = new String[] { MIME_HEADER_CONTENT_TYPE,
		MIME_HEADER_CONTENT_TRANSFER_ENCODING, MIME_HEADER_CONTENT_DISPOSITION, MIME_HEADER_CONTENT_ID,
		MIME_HEADER_CONTENT_DESCRIPTION, MIME_HEADER_SUBJECT, MIME_HEADER_FROM, MIME_HEADER_TO, MIME_HEADER_CC,
		MIME_HEADER_DATE, MIME_HEADER_REPLY_TO, MIME_HEADER_FOLLOW_UP };

	// Mail content types
	public static final String MIME_CONTENT_TYPE_MULTIPART_MIXED = "multipart/mixed";
	public static final String MIME_CONTENT_TYPE_PKCS7 = "application/pkcs7-mime"; // smime
	public static final String MIME_CONTENT_TYPE_XPKCS7 = "application/x-pkcs7-mime";
	public static final String MIME_CONTENT_TYPE_SIGNED = "multipart/signed"; // sig
	/**
	 * Same value as CONTENT_TYPE_PGP_ENCRYPTED_PART1 in PgpMailDecryptor, which keeps its own
	 * copy.
	 */
	public static final String MIME_CONTENT_TYPE_PGP_ENCRYPTED = "application/pgp-encrypted";
	public static final String MIME_CONTENT_TYPE_PGP_SIGNED = "application/pgp-signature";
	public static final String MIME_CONTENT_TYPE_PGP_KEYS = "application/pgp-keys";
	
	// UTF-8
	public static final String UTF8 = "UTF-8";
	public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
}
