/*
 * Jira-specific half of the plugin listener: it supplies the base class with a mailer-version
 * check and with setup and teardown of the two incoming-mail caches. The version check needs a
 * default SMTP server; with one, it configures an AtlassianMailerVersion with the Jira base URL
 * and product information and triggers the mail-based lookup. The caches are created with a shared
 * set of settings and, on teardown, cleared rather than removed.
 */
package net.brilara.snotify.jira.gui;

import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.cache.ManagedCache;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.concurrent.TimeUnit;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.gui.APluginListener;
import net.brilara.snotify.atlassian.gui.AtlassianMailerVersion;
import net.brilara.snotify.jira.common.JiraConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JiraPluginListener extends APluginListener {

	private static final Logger log = LoggerFactory.getLogger(JiraPluginListener.class);

	@ComponentImport
	private final CacheManager cacheManager;

	@Autowired
	public JiraPluginListener(final CacheManager cacheManager) {
		super();
		this.cacheManager = cacheManager;
	}

	@Override
	protected void setMailerVersion() {
		final SMTPMailServer server = MailFactory.getServerManager().getDefaultSMTPMailServer();
        // Without an outgoing server no test mail can be sent, so the stored version is reset to
        // null and a warning is logged.
        if (server == null) {
        	this.getAppProps().setString(EProperty.MAILER_VERSION, null);
            log.warn("Cannot check if correct mailer library for S/Notify is installed. Please configure an outgoing SMTP mail server, so S/Notify can automatically check if the GUI plugin and Mailer library are compatible with each other.");
        } else {
        	final AtlassianMailerVersion mailerVersion = new AtlassianMailerVersion(server, this.getAppProps());
        	mailerVersion.setAtlassianUrl(ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));
        	mailerVersion.setProductInfo(JiraConstants.PRODUCT_INFORMATION);
        	// The return value is ignored; the call is made for its side effects of storing
        	// MAILER_VERSION and filling the static version cache.
        	mailerVersion.getVersion();
        }
	}

	@Override
	protected void createCache() {
		// Entries expire 15 minutes after their last access, are replicated asynchronously by copy
		// across nodes, record statistics and cannot be flushed by a global flush.
		final CacheSettings settings = new CacheSettingsBuilder().expireAfterAccess(15, TimeUnit.MINUTES).remote()
			.replicateAsynchronously().replicateViaCopy().statisticsEnabled().unflushable().build();
		log.debug("Creating cache with name {} with the following settings: {}", "net.brilara.snotify.jira.cache.pgp.incomingMail", settings);
		// A null loader means entries come only from explicit puts; the call obtains the cache
		// under these settings, creating it if absent.
		cacheManager.getCache("net.brilara.snotify.jira.cache.pgp.incomingMail", null, settings);
		log.debug("Creating cache with name {} with the following settings: {}", "net.brilara.snotify.jira.cache.smime.incomingMail", settings);
		cacheManager.getCache("net.brilara.snotify.jira.cache.smime.incomingMail", null, settings);
	}

	@Override
	protected void destroyCache() {
		ManagedCache cache = cacheManager.getManagedCache("net.brilara.snotify.jira.cache.pgp.incomingMail");
		// The null check covers a cache that was never created, such as when createCache did not
		// run.
		if (cache != null) {
			// The guard avoids fetching statistics when debug output would be discarded.
			if (log.isDebugEnabled()) {
				log.debug("Clearing cache with name {}. Cache statistics: {}", "net.brilara.snotify.jira.cache.pgp.incomingMail", cache.getStatistics());
			}
			cache.clear();
		}
		cache = cacheManager.getManagedCache("net.brilara.snotify.jira.cache.smime.incomingMail");
		if (cache != null) {
			if (log.isDebugEnabled()) {
				log.debug("Clearing cache with name {}. Cache statistics: {}", "net.brilara.snotify.jira.cache.smime.incomingMail", cache.getStatistics());
			}
			cache.clear();
		}
	}
}
