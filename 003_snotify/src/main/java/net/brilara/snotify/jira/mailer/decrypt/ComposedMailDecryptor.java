/*
 * Jira-side decryptor that reads the inline-PGP switch and the binary-attachment regex from the
 * app properties at construction. It builds key providers backed by the PGP and S/MIME decryption
 * key managers.
 */
package net.brilara.snotify.jira.mailer.decrypt;

import jakarta.mail.Session;

import net.brilara.cryptography.key.pgp.PgpDecryptionKey;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.mail.IKeyProvider;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.mailer.keysource.pgp.PgpDecryptionKeyManager;
import net.brilara.snotify.atlassian.mailer.keysource.smime.SmimeDecryptionKeyManager;
import net.brilara.snotify.jira.common.JiraConstants;
import net.brilara.thirdparty.org.bouncycastle.cms.KeyTransRecipientId;

public class ComposedMailDecryptor extends AComposedMailDecryptor {
	private final ISnotifyAppProperties appProps;

	public ComposedMailDecryptor(Session session, ISnotifyAppProperties appProps) {
		super(session, JiraConstants.PRODUCT_INFORMATION);
		this.appProps = appProps;
		// Properties are read only here, so later property changes reach this instance only
		// through the setters.
		setCheckPgpInline(
			appProps.getBoolean(EProperty.TWEAK_PGP_INLINE_SUPPORT));
		setCheckPgpBinaryAttachment(
			appProps.getString(EProperty.TWEAK_PGP_BINARY_REGEX));
	}

	public ISnotifyAppProperties getAppProps() {
		return appProps;
	}

	@Override
	protected IKeyProvider<Long, PgpDecryptionKey> createPgpKeyProvider() {
		PgpDecryptionKeyManager manager = new PgpDecryptionKeyManager(getAppProps());
		// The manager is built once per provider, and the base class caches the provider, so all
		// PGP lookups share this manager.
		return (forId) -> manager.getKey(forId);
	}

	@Override
	protected IKeyProvider<KeyTransRecipientId, SmimeDecryptionKey> createSmimeKeyProvider() {
		SmimeDecryptionKeyManager manager = new SmimeDecryptionKeyManager(getAppProps());
		return (forId) -> {
			return manager.getKey(forId);
		};
	}

	/**
	 * Both setter overrides pass their argument unchanged to the base class.
	 */
	@Override
	public void setCheckPgpInline(boolean checkPgpInline) {
		super.setCheckPgpInline(checkPgpInline);
	}

	@Override
	public void setCheckPgpBinaryAttachment(String checkPgpBinaryAttachment) {
		super.setCheckPgpBinaryAttachment(checkPgpBinaryAttachment);
	}
}
