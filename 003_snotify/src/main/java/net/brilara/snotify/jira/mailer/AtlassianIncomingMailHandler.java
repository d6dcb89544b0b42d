/*
 * Builds the configuration that drives how incoming mail is decrypted, validated and searched for
 * sender keys, and writes keys found in signatures back to user properties. createConfiguration
 * copies the application flags into the configuration and registers per-session factory methods
 * for the decryptor, validator and extractor. It also registers a consumer for extracted public
 * keys. The validator and extractor factories put off building their PGP and S/MIME parts through
 * suppliers that capture the session. Extracted keys go from handleExtractedPublicKeys through
 * storeKey to setSmime or setPgp for each matching user, and are also put into a cache keyed by
 * email.
 */
package net.brilara.snotify.jira.mailer;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheFactory;
import com.atlassian.jira.component.ComponentAccessor;

import jakarta.mail.Session;
import jakarta.mail.internet.AddressException;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.mail.validate.IMailValidator;
import net.brilara.cryptography.mail.validate.SmimeMailValidator;
import net.brilara.cryptography.mail.visitor.extract.PgpMailExtractor;
import net.brilara.cryptography.mail.visitor.extract.SmimeMailExtractor;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.security.access.pgp.PgpUserKeyLoader;
import net.brilara.snotify.atlassian.common.security.access.smime.SmimeUserKeyLoader;
import net.brilara.snotify.atlassian.common.user.IUser;
import net.brilara.snotify.atlassian.common.user.VirtualUser;
import net.brilara.snotify.atlassian.mailer.keysource.pgp.PgpPublicKeyManager;
import net.brilara.snotify.atlassian.mailer.keysource.pgp.PgpValidationKeyManager;
import net.brilara.snotify.jira.common.JiraUser;
import net.brilara.snotify.jira.mailer.decorator.DecoratorData;
import net.brilara.snotify.jira.mailer.decrypt.AComposedMailDecryptor;
import net.brilara.snotify.jira.mailer.decrypt.ComposedMailDecryptor;
import net.brilara.snotify.jira.mailer.extract.ComposedMailExtractor;
import net.brilara.snotify.jira.mailer.validate.AtlassianPgpMailValidator;
import net.brilara.snotify.jira.mailer.validate.ComposedMailValidator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtlassianIncomingMailHandler {

	private static final Logger log = LoggerFactory.getLogger(AtlassianIncomingMailHandler.class);

	/**
	 * Application-wide settings: read into the configuration by createConfiguration, and read
	 * again by each factory method whenever a session's objects are built.
	 */
	private final ISnotifyAppProperties appProps;
	/**
	 * Per-user storage, used both to load a user's current key and to write an extracted one.
	 */
	private final ISnotifyUserProperties userProps;

	public AtlassianIncomingMailHandler(final ISnotifyAppProperties appProperties,
			final ISnotifyUserProperties userProperties) {
		this.appProps = appProperties;
		this.userProps = userProperties;
	}

	/**
	 * Flags are copied at call time, so later property changes only take effect in a new
	 * configuration. The factories are method references, so each session gets new objects built
	 * from the properties current when they are called.
	 */
	public MessageStoreTransformerConfiguration createConfiguration() {
		final MessageStoreTransformerConfiguration configuration =
				new MessageStoreTransformerConfiguration(this::getMailDecryptor, this::getMailValidator,
						this::getMailExtractor);
		configuration.setPublicKeyConsumer(this::handleExtractedPublicKeys);
		configuration.setDisabled(this.appProps.getBoolean(EProperty.DISABLE_SNOTIFY));
		configuration.setFrozen(this.appProps.getBoolean(EProperty.FREEZE_SNOTIFY));
		configuration.setLite(this.appProps.getBoolean(EProperty.LITE_MODE));
		configuration.setRemoveSignature(this.appProps.getBoolean(EProperty.REMOVE_SIGNATURES));
		// Extraction is on if either the PGP or the S/MIME flag is set. handleExtractedPublicKeys
		// then checks the flag for the key's own type, so with only the PGP flag set an extracted
		// certificate is dropped.
		configuration.setExtractPublicKey(
				this.appProps.getBoolean(EProperty.EXTRACT_PUBLIC_KEY_FROM_SIGNATURES)
						|| this.appProps.getBoolean(EProperty.EXTRACT_CERTIFICATE_FROM_SIGNATURES));
		configuration.setCheckOnlySignature(this.appProps.getBoolean(EProperty.TWEAK_SMIME_IGNORE_CERT_PATH_VALIDATION));
		configuration.setTreatDecryptionWarningAsFailure(
				this.appProps.getBoolean(EProperty.TWEAK_PGP_PREFERRED_CIPHERS_ONLY));
		configuration.setCheckPgpInline(this.appProps.getBoolean(EProperty.TWEAK_PGP_INLINE_SUPPORT));
		configuration.setPgpBinaryAttachmentRegex(
				this.appProps.getString(EProperty.TWEAK_PGP_BINARY_REGEX));
		// Decoration needs both the flag and a stored GUI key. If either is missing, no
		// DecoratorData is set.
		if (this.appProps.getBoolean(EProperty.DECORATE_RECEIVED_MAILS)
				&& this.appProps.hasKey(EProperty.GUI_KEY)) {
			final DecoratorData data = new DecoratorData();
			data.displayMissingProtection = this.appProps.getBoolean(EProperty.TWEAK_RECEIVED_MAILS_EXTENDED_DECORATION);
			configuration.setDecoratorData(data);
		}
		return configuration;
	}

	private AComposedMailDecryptor getMailDecryptor(final Session session) {
		return new ComposedMailDecryptor(session, this.appProps);
	}

	private ComposedMailValidator getMailValidator(final Session session) {
		final ComposedMailValidator validator = new ComposedMailValidator();
		validator.setCheckPgpInline(this.appProps.getBoolean(EProperty.TWEAK_PGP_INLINE_SUPPORT));
		// The suppliers put off building the PGP and S/MIME validators until the composed
		// validator asks for them. Each call builds a new one bound to this session.
		validator.setPgpValidatorSupplier(() -> getPgpValidator(session));
		validator.setSmimeValidatorSupplier(() -> getSmimeValidator(session));
		return validator;
	}

	private ComposedMailExtractor getMailExtractor(final Session session) {
		final ComposedMailExtractor extractor = new ComposedMailExtractor();
		extractor.setCheckPgpInline(this.appProps.getBoolean(EProperty.TWEAK_PGP_INLINE_SUPPORT));
		extractor.setPgpExtractorSupplier(() -> new PgpMailExtractor(session));
		extractor.setSmimeExtractorSupplier(() -> new SmimeMailExtractor(session));
		return extractor;
	}

	private IMailValidator<PgpEncryptionKey> getPgpValidator(final Session session) {
		final AtlassianPgpMailValidator validator = new AtlassianPgpMailValidator(session);
		validator.setCheckInline(this.appProps.getBoolean(EProperty.TWEAK_PGP_INLINE_SUPPORT));
		final PgpValidationKeyManager valManager = new PgpValidationKeyManager(this.appProps);
		// Validation keys are looked up by key id in the application-level manager, and the result
		// is cast to a public key.
		validator.setValidationKeyRetriever(id -> (IPublicCryptographyKey<?>) valManager.getKey(id));
		final PgpPublicKeyManager userManager = new PgpPublicKeyManager(this.appProps, this.userProps);
		// The sender's stored ring is searched for the requested key id. With a ring holding keys
		// 0xA and 0xB, id 0xB returns a validation key wrapping that key, while id 0xC gives
		// NOT_FOUND.
		validator.setUserKeyRetriever((id, email) -> {
			// Unknown senders are looked up as virtual users so their keys can still be found.
			IUser<?> user = JiraUser.lookupUser(email);
			if (user == null) {
				try {
					user = new VirtualUser(email);
				} catch (final AddressException e) {
					log.error(e.getMessage(), e);
					// An address that cannot be parsed ends the lookup with an ERROR result
					// instead of an exception reaching the validator.
					return new PgpValidationKey(EKeyValidity.ERROR);
				}
			}
			final PgpEncryptionKey key = userManager.getKey(user);
			final PGPPublicKeyRing ring = key.getKeyRing();
			// Both a null ring and a ring without this id give NOT_FOUND.
			if (ring != null) {
				final PGPPublicKey neededKey = ring.getPublicKey(id.longValue());
				if (neededKey != null) {
					return new PgpValidationKey(neededKey);
				}
			}
			return new PgpValidationKey(EKeyValidity.NOT_FOUND);
		});
		return validator;
	}

	private IMailValidator<SmimeEncryptionKey> getSmimeValidator(final Session session) {
		KeyStore javaTrustStore = null;
		try {
			javaTrustStore = SecurityUtil.getJavaTrustStore();
		} catch (final Exception e) {
			log.error("Could not load java trust store. Certificate Chain will not be validated. Error message: "
					+ e.getMessage(), e);
		}
		// params stays null if the trust store could not be loaded or the parameters could not be
		// built. The validator is still created, and the logged errors state that the chain will
		// not be validated.
		PKIXParameters params = null;
		if (javaTrustStore != null) {
			try {
				// PKIXParameters throws if the store holds no trusted certificate entry, which
				// lands in the catch below.
				params = new PKIXParameters(javaTrustStore);
				params.setRevocationEnabled(
						this.appProps.getBoolean(EProperty.TWEAK_CERTIFICATION_REVOCATION_ENABLED));
			} catch (final Exception e) {
				log.error("Could not create validation parameters. Certification chain will not be validated. Error message: "
						+ e.getMessage(), e);
			}
		}
		return new SmimeMailValidator(session, params);
	}

	/**
	 * Registered as the configuration's public key consumer. Null or invalid keys are dropped, and
	 * keys of any other type are only logged.
	 */
	private void handleExtractedPublicKeys(final IPublicCryptographyKey<?> key, final String email) {
		if (key == null || !key.isValid()) {
			return;
		}
		if (key instanceof SmimeEncryptionKey) {
			if (this.appProps.getBoolean(EProperty.EXTRACT_CERTIFICATE_FROM_SIGNATURES)) {
				// Every Jira user matching the email gets the certificate. If none matches, the
				// loop does nothing and only the cache entry below is written.
				for (final JiraUser user : JiraUser.lookupUsers(email)) {
					// The loader supplies the user's currently stored key, which storeKey compares
					// with the extracted one.
					final SmimeUserKeyLoader loader = new SmimeUserKeyLoader(this.userProps);
					storeKey((SmimeEncryptionKey) key, user, loader.loadKey(user),
							this::setSmime, this::equalsSmime);
				}
				log.debug("Caching S/MIME certificate for email {}, should user be created.", email);
				// The cache entry keeps the key for the case, named in the log line, that a user
				// with this email is created later. A later extraction for the same email replaces
				// the entry.
				final CacheFactory factory =
						ComponentAccessor.getComponent(CacheFactory.class);
				final Cache<String, X509Certificate> cache =
						factory.getCache("net.brilara.snotify.jira.cache.pgp.incomingMail");
				cache.put(email, ((SmimeEncryptionKey) key).getKey());
			}
		} else if (key instanceof PgpEncryptionKey) {
			if (this.appProps.getBoolean(EProperty.EXTRACT_PUBLIC_KEY_FROM_SIGNATURES)) {
				for (final JiraUser user : JiraUser.lookupUsers(email)) {
					final PgpUserKeyLoader loader = new PgpUserKeyLoader(this.userProps);
					storeKey((PgpEncryptionKey) key, user, loader.loadKey(user),
							this::setPgp, this::equalsPgp);
				}
				log.debug("Caching PGP key for email {}, should user be created.", email);
				final CacheFactory factory =
						ComponentAccessor.getComponent(CacheFactory.class);
				final Cache<String, byte[]> cache =
						factory.getCache("net.brilara.snotify.jira.cache.smime.incomingMail");
				// If encoding fails, the users above have already been handled; only the cache
				// entry is skipped.
				try {
					cache.put(email, ((PgpEncryptionKey) key).getEncoded());
				} catch (final IOException e) {
					log.error(
							"Could not encoded public PGP key. Error message: " + e.getMessage(), e);
				}
			}
		} else {
			log.error("Unknown public key encountered: {}", key);
		}
	}

	// Keys set by the user themselves are never overwritten by extracted ones.
	private <T extends ICryptographyKey<?>> void storeKey(final T key, final IUser<?> user,
			final T cachedKey, final BiConsumer<T, IUser<?>> setter,
			final BiFunction<T, T, Boolean> equals) {
		log.debug("Currently cached key for user {}: {}", user, cachedKey);
		// cachedKey must be non-null, since isValid is called on it directly. With no valid stored
		// key the extracted one is written at once. A valid key from another source is replaced
		// only when equals reports a difference.
		if (cachedKey.isValid()) {
			if (cachedKey.getKeySource() != EKeySource.USER) {
				if (!equals.apply(key, cachedKey)) {
					setter.accept(key, user);
				} else {
					log.debug("Cached key is same as extracted key. No storing needed.");
				}
			}
		} else {
			setter.accept(key, user);
		}
	}

	/**
	 * Two certificates count as the same when their serial numbers are equal.
	 */
	private boolean equalsSmime(final SmimeEncryptionKey key, final SmimeEncryptionKey otherKey) {
		return key.getKey().getSerialNumber().equals(otherKey.getKey().getSerialNumber());
	}

	private void setSmime(final SmimeEncryptionKey key, final IUser<?> user) {
		log.info("Setting S/MIME certificate for user: {}", user.getDisplayName());
		try {
			// getEncoded runs before setBytes is called, so if encoding throws, none of the three
			// properties is written for that user.
			this.userProps.setBytes(EProperty.EMAIL_SMIME_CERT, key.getEncoded(), user);
			this.userProps.setLong(EProperty.EMAIL_SMIME_TIME_STAMP, System.currentTimeMillis(), user);
			this.userProps.setEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, key.getKeySource(), user);
		} catch (final IOException e) {
			log.error("Could not set S/MIME certificate for user: " + user.getDisplayName()
					+ ". Error message: " + e.getMessage(), e);
		}
	}

	/**
	 * Equal only when both the key id and the master key id match. A different key under the same
	 * master key is therefore stored.
	 */
	private Boolean equalsPgp(final PgpEncryptionKey key, final PgpEncryptionKey otherKey) {
		return key.getKey().getKeyID() == otherKey.getKey().getKeyID()
				&& key.getMasterKey().getKeyID() == otherKey.getMasterKey().getKeyID();
	}

	private void setPgp(final PgpEncryptionKey key, final IUser<?> user) {
		log.info("Setting PGP key for user: {}", user.getDisplayName());
		try {
			// If getEncoded throws, nothing has been written yet, so the key, key id, time stamp
			// and source are all left unchanged.
			this.userProps.setBytes(EProperty.EMAIL_PGP_KEY, key.getEncoded(), user);
			this.userProps.setLong(EProperty.EMAIL_PGP_KEY_ID, key.getKey().getKeyID(), user);
			this.userProps.setLong(EProperty.EMAIL_PGP_TIME_STAMP, System.currentTimeMillis(), user);
			this.userProps.setEnum(EProperty.EMAIL_PGP_KEY_SOURCE, key.getKeySource(), user);
		} catch (final IOException e) {
			log.error("Could not set PGP public key for user: " + user.getDisplayName()
					+ ". Error message: " + e.getMessage(), e);
		}
	}
}
