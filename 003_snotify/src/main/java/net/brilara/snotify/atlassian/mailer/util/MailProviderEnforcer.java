/*
 * Installs a JavaMail provider into the JVM-wide default Session, and shouldEnforce reports
 * whether the snotify.javamailProviderDynamicOverride system property is true. Each request runs
 * on a virtual thread that waits for the default Session to appear, then registers the provider on
 * it. Provider classes whose install succeeded are remembered, so later requests for them are
 * skipped.
 */
package net.brilara.snotify.atlassian.mailer.util;

import jakarta.mail.NoSuchProviderException;
import jakarta.mail.Provider;
import jakarta.mail.Session;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailProviderEnforcer {

	private static final Logger log = LoggerFactory.getLogger(MailProviderEnforcer.class);

	private static final String PROPERTY_KEY = "snotify.javamailProviderDynamicOverride";

	public static final MailProviderEnforcer INSTANCE = new MailProviderEnforcer();

	private final Set<Class<?>> enforcedProviders = new HashSet<>();

	private MailProviderEnforcer() {}

	public boolean shouldEnforce() {
		return Boolean.getBoolean(PROPERTY_KEY);
	}

	public void enforceProvider(Provider provider) {
		// Returns at once. Only classes already installed are skipped, so a request made while an
		// install is still pending starts another attempt.
		if (provider == null || enforcedProviders.contains(provider.getClass())) return;
		Thread.ofVirtual().start(() -> setAsDefault(provider));
	}

	private void setAsDefault(Provider provider) {
		int tries = 0;
		// Tries is incremented before sleeping, so the waits are 10, 100 and 1000 ms. After that
		// the provider is set anyway, and getDefaultInstance creates the default session if none
		// exists.
		while (tries < 3 && !isDefaultSessionSet()) {
			try {
				tries++;
				Thread.sleep((long) Math.pow(10, tries));
			} catch (InterruptedException e) {
				log.error("Installing of S/Notify provider \"" + provider.toString() + "\" interrupted.", e);
				return;
			}
		}
		try {
			Session.getDefaultInstance(System.getProperties()).setProvider(provider);
		} catch (NoSuchProviderException e) {
			log.error("Could not instantiate S/Notify provider \"" + provider.toString() + "\".", e);
			return;
		}
		log.info("S/Notify provider \"{}\" set as default.", provider.toString());
		enforcedProviders.add(provider.getClass());
	}

	/**
	 * Reads Session's static defaultSession field by reflection. When the field cannot be read, it
	 * returns true so the wait loop ends at once instead of sleeping.
	 */
	private boolean isDefaultSessionSet() {
		try {
			Field field = Session.class.getDeclaredField("defaultSession");
			field.trySetAccessible();
			boolean set = field.get(null) != null;
			log.trace("Default Sessions set: {}", set);
			return set;
		} catch (IllegalAccessException e) {
			log.debug("Access denied to \"defaultSession\" field of Session class.", e);
		} catch (IllegalArgumentException e) {
			log.debug("\"defaultSession\" not a static field in Session class.", e);
		} catch (NoSuchFieldException e) {
			log.debug("\"defaultSession\" field not present in Session class. Maybe different implementation of jakarta mail?", e);
		} catch (SecurityException e) {
			log.debug("Security violation accessing \"defaultSession\" field of Session class.", e);
		}
		return true; // Try to continue
	}
}
