/*
 * Describes one PGP public key ring for display. The entries cover the type, optional upload
 * details, the master key's creation time, ID, fingerprint and user IDs, and the ID and expiry of
 * the encryption key in use. The key comes either as a ready PgpEncryptionKey or as stored key
 * bytes parsed in the constructor. buildHtml produces all entries through buildHtmlEntry in a
 * fixed order, and the IKeyValueStyle decides their markup.
 */
package net.brilara.snotify.atlassian.gui.key.info;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.util.encoders.Hex;

import org.apache.commons.lang3.StringUtils;

public class PgpPublicKeyInfoBuilder extends AKeyInfoBuilder {

	/**
	 * PGP Public Key
	 */
	private final PgpEncryptionKey key;

	/**
	 * The requested encryption key. Use this keyId to get and print information.
	 */
	private final Long keyId;

	/**
	 * keyId is not checked against the ring here; a mismatch only changes which key buildHtml
	 * shows as the encryption key.
	 */
	public PgpPublicKeyInfoBuilder(PgpEncryptionKey key, Long keyId, ISnotifyI18n i18n) {
		super(i18n);
		this.key = key;
		this.keyId = keyId;
		// keyId may be null, in which case buildHtml falls back to the automatic key.
		if (key == null) {
			throw new IllegalArgumentException("Key must not be null.");
		}
	}

	/**
	 * Errors from parsing the bytes reach the caller as IOException or PGPException.
	 */
	public PgpPublicKeyInfoBuilder(byte[] key, long keyId, ISnotifyI18n i18n) throws IOException, PGPException {
		super(i18n);
		if (key == null) {
			throw new IllegalArgumentException("Key must not be null.");
		}
		// The primitive argument is boxed, so through this constructor the field is never null.
		this.keyId = keyId;
		// The stored upload may hold several rings; the ring holding keyId is taken.
		final PGPPublicKeyRing ring = PgpUtil.loadPublicKeys(new ByteArrayInputStream(key)).getPublicKeyRing(keyId);
		// Unlike the other constructor, this one fails when the ring holds no key for keyId.
		if (ring == null) {
			throw new PGPException("No public key found for ID: " + PgpUtil.getPrettyId(keyId));
		}
		this.key = new PgpEncryptionKey(ring, null);
	}

	@Override
	public String build(IKeyValueStyle style) {
		// The output's markup comes from the style, whatever the delegate's name says.
		return buildHtml(style);
	}

	private String buildHtml(IKeyValueStyle style) {
		final StringBuilder builder = new StringBuilder(500);
		// The type entry is always first.
		buildHtmlEntry(style, builder, getI18n().getText("net.brilara.snotify.info-builder.type"), getI18n().getText("net.brilara.snotify.info-builder.pgp.type"), "type-pgp");
		// Upload time and source are shown only when both user and properties are set. A missing
		// stored value prints "N/A".
		if (getUser() != null  && getUserProps() != null) {
			// Null when no upload time is stored for the user, which then prints N/A.
			final Long timeStamp = getUserProps().getLong(EProperty.EMAIL_PGP_TIME_STAMP, getUser());
			buildHtmlEntry(style, builder, getI18n().getText("net.brilara.snotify.info-builder.uploadTime"), (timeStamp == null ? "N/A" : getI18n().formatDateTime(toDateTime(new Date(timeStamp)), FormatStyle.MEDIUM)), "key-uploadTime");
			final EKeySource keySource = getUserProps().getEnum(EProperty.EMAIL_PGP_KEY_SOURCE, EKeySource.class, getUser());
			buildHtmlEntry(style, builder, getI18n().getText("net.brilara.snotify.info-builder.uploadBy"), (keySource == null ? "N/A" : getI18n().getText("net.brilara.snotify.encryption-key-source." + keySource.name())), "key-uploadBy");
		}
		final PGPPublicKey masterKey = key.getMasterKey();
		PGPPublicKey encKey = null;
		if (keyId != null) {
			// getPublicKey returns null when the ring has no key with this ID, which sends control
			// to the fallback below.
			encKey = key.getKeyRing().getPublicKey(keyId);
		}
		// The fallback order is the requested ID, then the automatically chosen key, then the
		// master key. So encKey is non-null whenever the master key is.
		if (encKey == null) {
			encKey = key.getKey(); //if key is null try to choose the automatic one
			if (encKey == null) encKey = masterKey; //nothing found - display master key
		}
		// The creation time, ID and fingerprint shown are always the master key's, whichever key
		// was chosen above.
		buildHtmlEntry(style, builder, getI18n().getText("net.brilara.snotify.info-builder.pgp.key.valid"), getI18n().formatDateTime(toDateTime(masterKey.getCreationTime()), FormatStyle.MEDIUM), "key-valid");
		buildHtmlEntry(style, builder, getI18n().getText("net.brilara.snotify.info-builder.pgp.key.id"), PgpUtil.getPrettyId(masterKey), "key-id");
		buildHtmlEntry(style, builder, getI18n().getText("net.brilara.snotify.info-builder.pgp.key.fingerprint"), getPrettyPrintFingerprint(masterKey.getFingerprint()), "key-fingerprint");
		// if the encryption key differs from the master key - print it.
		if (encKey.getKeyID() != masterKey.getKeyID()) {
			buildHtmlEntry(style, builder, getI18n().getText("net.brilara.snotify.info-builder.pgp.key.encKeyId"), PgpUtil.getPrettyId(encKey), "key-encryption");
		}
		// A validity of zero seconds means the key never expires. Expiry is taken from the chosen
		// encryption key, not from the master key.
		if (encKey.getValidSeconds() == 0) {
			buildHtmlEntry(style, builder, getI18n().getText("net.brilara.snotify.info-builder.pgp.key.expires"), getI18n().getText("net.brilara.snotify.info-builder.pgp.key.expires.never"), "key-expires");
		} else {
			// The 1000L keeps the product in long arithmetic. For example, 31,536,000 valid
			// seconds adds 31,536,000,000 ms to the creation time.
			final long timeMillis = encKey.getCreationTime().getTime() + (encKey.getValidSeconds() * 1000L);
			buildHtmlEntry(style, builder, getI18n().getText("net.brilara.snotify.info-builder.pgp.key.expires"), getI18n().formatDateTime(toDateTime(new Date(timeMillis)), FormatStyle.MEDIUM), "key-expires");
		}
		// User IDs come only from the master key; with none, the joined value is the empty string.
		final ArrayList<String> users = new ArrayList<>();
		final Iterator<String> iter = masterKey.getUserIDs();
		while (iter.hasNext()) {
			users.add(iter.next());
		}
		buildHtmlEntry(style, builder, getI18n().getText("net.brilara.snotify.info-builder.pgp.key.users"), StringUtils.join(users, ", "), "key-users");
		return builder.toString();
	}

	private String getPrettyPrintFingerprint(byte[] fingerprint) {
		// Hex digits are shown in upper case.
		final String full = Hex.toHexString(fingerprint).toUpperCase();
		// The capacity of length plus a quarter (40 + 10 = 50) covers the added spaces.
		final StringBuilder builder = new StringBuilder(full.length() + (full.length() / 4));
		// The counter starts at -1 so that no space comes before the first character; after that a
		// space goes before every fourth character. A 20-byte fingerprint gives 40 hex characters,
		// which become 10 groups and 9 spaces, 49 characters in all.
		int space = -1;
		for (final char c : full.toCharArray()) {
			// Pre-increment: the first four characters take the counter from -1 to 3, and the
			// fifth reaches 4, so a space goes before it and the counter restarts at 0.
			if (++space == 4) {
				builder.append(' ');
				space = 0;
			}
			builder.append(c);
		}
		return builder.toString();
	}

}
