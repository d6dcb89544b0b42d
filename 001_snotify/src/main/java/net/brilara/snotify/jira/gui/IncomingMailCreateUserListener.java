/*
 * Reacts to Jira user creation by moving an S/MIME certificate or PGP key, if one is waiting in a
 * shared cache under the new user's email, into that user's properties. init registers the
 * component with the event publisher and destroy unregisters it, so events arrive only between
 * those calls. The handler does nothing in lite mode; otherwise it wraps the user and runs the
 * certificate check, then the key check. Each check loads a key through a cache loader, stores it
 * with a timestamp and an EMAIL key source when it is valid, and then removes the cache entry.
 */
package net.brilara.snotify.jira.gui;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.crowd.event.user.UserCreatedEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.security.cert.X509Certificate;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.security.access.pgp.PgpCacheLoader;
import net.brilara.snotify.atlassian.common.security.access.smime.SmimeCacheLoader;
import net.brilara.snotify.atlassian.common.user.AtlassianUser;
import net.brilara.snotify.atlassian.common.user.IUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This listener checks, if a new S/MIME certificate or PGP key has been received from an user which is previously unknown to the Jira server.
 * If a certificate or key has been found, it is stored to the new user.
 */
@Component
public class IncomingMailCreateUserListener {

	private static final Logger log = LoggerFactory.getLogger(IncomingMailCreateUserListener.class);

	@ComponentImport
	private EventPublisher publisher;

	@ComponentImport
	private CacheManager cacheManager;

	/**
	 * Injected through setAppProps; it must be set before any event arrives, since
	 * userCreatedEvent reads LITE_MODE from it without a null check.
	 */
	private ISnotifyAppProperties appProperties;

	/**
	 * Injected through setUserProps and used only to write the found certificate or key onto the
	 * user.
	 */
	private ISnotifyUserProperties userProperties;

	@PostConstruct
	public void init(){
		log.debug("Initializing S/Notify 'Receiving Mail Create User' Listener.");
		// Registration is what routes UserCreatedEvent to the annotated method; without it the
		// listener never runs.
		publisher.register(this);
	}

	@PreDestroy
	public void destroy(){
		log.debug("Destroying S/Notify 'Receiving Mail Create User' Listener.");
	    publisher.unregister(this);
	}

	@EventListener
	public void userCreatedEvent(final UserCreatedEvent userEvent){
		if (appProperties.getBoolean(EProperty.LITE_MODE)) {
			return;
		}
		// Wrapping gives both checks one view of email and display name; the email is the cache
		// key.
		final IUser<?> user = new AtlassianUser(userEvent.getUser());
		check(user);
	}

	private void check(final IUser<?> user) {
		log.debug("Checking if an S/MIME certificate or PGP key has been already received for: {}", user.getDisplayName());
		checkSmimeCert(user);
		checkPgpKey(user);
	}

	private void checkSmimeCert(final IUser<?> user) {
		// The cache is fetched by name on every call, so the listener holds no cache state between
		// events.
		final Cache<String, X509Certificate> cache = cacheManager.getCache("net.brilara.snotify.jira.cache.pgp.incomingMail");
		final SmimeCacheLoader loader = new SmimeCacheLoader(cache);
		final SmimeEncryptionKey key = loader.loadKey(user.getEmail());
		if (key.isValid()) {
			log.info("Found S/MIME certificate for email <{}> in cache. Storing it to new user: {}", user.getEmail(), user.getDisplayName());
			try {
				// An IOException from encoding or storing is logged and swallowed, so the
				// timestamp and source may be left unwritten and creation of the user still goes
				// on.
				userProperties.setBytes(EProperty.EMAIL_SMIME_CERT, key.getEncoded(), user);
				userProperties.setLong(EProperty.EMAIL_SMIME_TIME_STAMP, System.currentTimeMillis(), user);
				userProperties.setEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, EKeySource.EMAIL, user);
			} catch (final IOException e) {
				log.error("Could not store S/MIME certificate for user " + user + ". Error message: " + e.getMessage(), e);
			}
		}
		// Any outcome other than NOT_FOUND clears the entry, so a key that was found but invalid
		// is also dropped and will not be offered to a later user with the same email.
		if (key.getKeyValidity() != EKeyValidity.NOT_FOUND) {
			loader.clear(user.getEmail());
		}
	}

	private void checkPgpKey(final IUser<?> user) {
		final Cache<String, byte[]> cache = cacheManager.getCache("net.brilara.snotify.jira.cache.smime.incomingMail");
		final PgpCacheLoader loader = new PgpCacheLoader(cache);
		final PgpEncryptionKey key = loader.loadKey(user.getEmail());
		if (key.isValid()) {
			log.info("Found PGP key for email <{}> in cache. Storing it to new user: {}", user.getEmail(), user.getDisplayName());
			try {
				userProperties.setBytes(EProperty.EMAIL_PGP_KEY, key.getEncoded(), user);
				// Besides the encoded key, the numeric PGP key ID is stored separately as a long.
				userProperties.setLong(EProperty.EMAIL_PGP_KEY_ID, key.getKey().getKeyID(), user);
				userProperties.setLong(EProperty.EMAIL_PGP_TIME_STAMP, System.currentTimeMillis(), user);
				userProperties.setEnum(EProperty.EMAIL_PGP_KEY_SOURCE, EKeySource.EMAIL, user);
			} catch (final IOException e) {
				log.error("Could not store PGP public key for user " + user + ". Error message: " + e.getMessage(), e);
			}
		}
		if (key.getKeyValidity() != EKeyValidity.NOT_FOUND) {
			loader.clear(user.getEmail());
		}
	}

	/**
	 * @param appProps the appProps to set
	 */
	@Autowired
	public void setAppProps(final ISnotifyAppProperties appProps) {
		this.appProperties = appProps;
	}

	@Autowired
	public void setUserProps(final ISnotifyUserProperties userProps) {
		userProperties = userProps;
	}

	/**
	 * @param publisher the publisher to set
	 */
	@Autowired
	public void setPublisher(final EventPublisher publisher) {
		this.publisher = publisher;
	}

	/**
	 * @param cacheManager the cacheManager to set
	 */
	@Autowired
	public void setCacheManager(final CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}
}
