/*
 * Accumulates a plain-text support report in one StringBuilder through chained include calls. Each
 * call appends its lines at once, and build returns the text gathered so far. Single values take
 * the form label: value, and settings take the form key=value under a Properties heading.
 */
package net.brilara.snotify.atlassian.gui;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import io.atlassian.fugue.Option;

import java.security.Provider;
import java.util.function.Supplier;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ASnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;

/**
 * Builds the plain text of the support file: licence, platform, security provider and the stored
 * application settings, in the order the parts are included. Passwords are never written, only
 * whether they are set.
 */
public final class SupportBuilder {

	/**
	 * Starts at 4096 characters and grows as needed; shared by all include calls on one builder.
	 */
	private final StringBuilder builder = new StringBuilder(4096);

	/**
	 * Instances come only from create.
	 */
	private SupportBuilder() {
	}

	/**
	 * Creates a builder.
	 *
	 * @return the builder
	 */
	public static SupportBuilder create() {
		return new SupportBuilder();
	}

	/**
	 * Includes the support entitlement number of the licence, or "none" without a licence.
	 *
	 * @param licenseManager the licence manager; may be null
	 * @return this builder
	 */
	public SupportBuilder includeLicenseId(final PluginLicenseManager licenseManager) {
		// Stays null with no manager, no licence, or a licence without a support entitlement
		// number; all three print none.
		String licenseId = null;
		if (licenseManager != null) {
			final Option<PluginLicense> license = licenseManager.getLicense();
			if (license.isDefined()) {
				// getOrNull turns an empty Option into null.
				licenseId = license.get().getSupportEntitlementNumber().getOrNull();
			}
		}
		return line("License", licenseId == null ? "none" : licenseId);
	}

	/**
	 * Includes the platform.
	 *
	 * @param platform gives the name and version of the platform
	 * @return this builder
	 */
	public SupportBuilder includePlatform(final Supplier<String> platform) {
		// The supplier is called once, here; a null result is printed as the text null, because
		// StringBuilder appends a null String that way.
		return line("Platform", platform.get());
	}

	/**
	 * Includes every stored application setting as "key=value", also those stored as text; passwords
	 * only as set or not set.
	 *
	 * @param appProps the application properties
	 * @return this builder
	 */
	public SupportBuilder includeProperties(final ISnotifyAppProperties appProps) {
		builder.append("Properties:\n");
		// Settings appear in the declaration order of EProperty.
		for (final EProperty property : EProperty.values()) {
			// A property whose type is char[] counts as a password: only hasKey is asked, and its
			// value is never read.
			if (property.getType() == char[].class) {
				builder.append(property.getKey()).append('=')
						.append(appProps.hasKey(property) ? "(set)" : "(not set)").append('\n');
				continue;
			}
			// ASnotifyAppProperties can render a value of any type as text through getAsString;
			// any other implementation is read with getString.
			String value = appProps instanceof ASnotifyAppProperties
					? ((ASnotifyAppProperties) appProps).getAsString(property)
					: appProps.getString(property);
			// When that read gives null the unlimited-string read is tried; a property that is
			// null both ways is left out entirely.
			if (value == null) {
				value = appProps.getUnlimitedString(property);
			}
			if (value != null) {
				builder.append(property.getKey()).append('=').append(value).append('\n');
			}
		}
		return this;
	}

	/**
	 * Includes name and version of the security provider.
	 *
	 * @param provider the provider; may be null
	 * @return this builder
	 */
	public SupportBuilder includeSecurityProvider(final Provider provider) {
		// Name and version string are joined by one space.
		return line("Security provider", provider == null ? "none" : provider.getName() + " " + provider.getVersionStr());
	}

	/**
	 * Gets the text.
	 *
	 * @return the support text
	 */
	public String build() {
		// The text is not reset, so build may be called more than once and later includes add to
		// it.
		return builder.toString();
	}

	/**
	 * Every single-value entry ends with a newline; for example, label License with value none
	 * gives "License: none".
	 */
	private SupportBuilder line(final String label, final String value) {
		builder.append(label).append(": ").append(value).append('\n');
		return this;
	}
}
