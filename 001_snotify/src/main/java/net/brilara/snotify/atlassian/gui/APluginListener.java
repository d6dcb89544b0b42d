/*
 * Lifecycle callbacks of the add-on, which the container runs after the two setters have injected
 * their services. start reads the key and version from a classpath properties file and hands the
 * previously stored version and the new one to the update manager. It then stores both values and
 * lets the subclass create its caches and resolve the mailer version. stop only lets the subclass
 * empty the caches.
 */
package net.brilara.snotify.atlassian.gui;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.update.ISnotifyUpdateManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Starts and stops the add-on. On start the stored settings are updated from the version that ran
 * before, the add-on's key and version are stored (the admin screens compare the version with the
 * mailer library's), the caches are created and the mailer library's version is resolved anew. On
 * stop the caches are emptied.
 */
public abstract class APluginListener {

	private static final Logger log = LoggerFactory.getLogger(APluginListener.class);

	/** Written by the build: <tt>plugin.key</tt> and <tt>plugin.version</tt>. */
	private static final String PLUGIN_PROPERTIES = "/gui-plugin.properties";

	/**
	 * Injected through setAppProps before start runs; start and the subclasses read it through
	 * getAppProps.
	 */
	private ISnotifyAppProperties appProps;

	/**
	 * Used only in start, for the version update.
	 */
	private ISnotifyUpdateManager updateManager;

	protected APluginListener() {
		super();
	}

	@PostConstruct
	public void start() {
		// Never null: a missing or unreadable file gives empty properties, so key and version may
		// both be null below and are then passed on as null.
		final Properties plugin = loadPluginProperties();
		final String key = plugin.getProperty("plugin.key");
		final String version = plugin.getProperty("plugin.version");
		log.info("Starting the add-on {} (version {}).", key, version);

		// The version stored by the previous start is the one updated from; none means a clean
		// install.
		updateManager.update(getAppProps().getString(EProperty.GUI_VERSION), version);
		// Runs only after update, which must still see the value stored by the previous start;
		// writing first would hand update the new version twice.
		getAppProps().setString(EProperty.GUI_VERSION, version);
		getAppProps().setString(EProperty.GUI_KEY, key);

		createCache();

		// The mailer library may have been replaced since the version was last resolved.
		AMailerVersion.clearCachedVersion();
		setMailerVersion();
	}

	@PreDestroy
	public void stop() {
		log.info("Stopping the add-on.");
		// Stored settings are left alone, so the version written by start is there for the next
		// start's update.
		destroyCache();
	}

	private Properties loadPluginProperties() {
		final Properties properties = new Properties();
		// The leading slash makes the path absolute on the classpath instead of relative to this
		// class's package; try-with-resources closes the stream.
		try (InputStream in = APluginListener.class.getResourceAsStream(PLUGIN_PROPERTIES)) {
			// getResourceAsStream returns null when the file is not on the classpath.
			if (in == null) {
				log.error("Add-on properties {} not found.", PLUGIN_PROPERTIES);
			} else {
				properties.load(in);
			}
		} catch (final IOException e) {
			// A read failure is logged, not thrown, so start always goes on with whatever the
			// properties hold.
			log.error("Could not read add-on properties " + PLUGIN_PROPERTIES + ". Error message: " + e.getMessage(), e);
		}
		return properties;
	}

	/**
	 * Resolves the mailer library's version and stores it as {@link EProperty#MAILER_VERSION}.
	 */
	protected abstract void setMailerVersion();

	/**
	 * Creates the caches of the add-on.
	 */
	protected abstract void createCache();

	/**
	 * Empties the caches of the add-on.
	 */
	protected abstract void destroyCache();

	protected ISnotifyAppProperties getAppProps() {
		return appProps;
	}

	@Autowired
	public void setAppProps(final ISnotifyAppProperties appProps) {
		this.appProps = appProps;
	}

	@Autowired
	public void setUpdateManager(final ISnotifyUpdateManager updateManager) {
		this.updateManager = updateManager;
	}
}
