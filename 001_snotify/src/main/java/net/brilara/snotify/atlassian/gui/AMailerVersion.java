/*
 * Builds the body of a test email about the S/Notify mailer and uses a subclass-sent internal mail
 * to learn the mailer version. getVersion clears the MAILER_VERSION application property, calls
 * sendInternalMail, then reads the property back and keeps it in a static field shared by all
 * instances. Both the HTML and the text body name the product from the optional product
 * information and show the optional base URL as a link.
 */
package net.brilara.snotify.atlassian.gui;

import net.brilara.cryptography.version.IVersion;
import net.brilara.cryptography.version.ProductInformation;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;

import org.apache.commons.lang3.StringUtils;

public abstract class AMailerVersion implements IVersion {

	private final ISnotifyAppProperties appProps;
	/**
	 * Shared by every instance; null means not yet known, so clearCachedVersion makes the next
	 * getVersion call send a fresh mail.
	 */
	private static String version;
	public static final void clearCachedVersion() {
		version = null;
	}
	public AMailerVersion(final ISnotifyAppProperties appProps) {
		super();
		this.appProps = appProps;
		if (this.appProps == null) {
			throw new IllegalArgumentException("Application Properties must not be null.");
		}
	}

	public String getVersion() {
		// A null read-back is not kept, so each later call repeats the clear-and-send until the
		// property holds a value.
		if (version == null) {
			// Clearing first means any value read afterwards was written during this send rather
			// than left over from an earlier one.
			getAppProps().setString(EProperty.MAILER_VERSION, null);
			sendInternalMail();
			version = getAppProps().getString(EProperty.MAILER_VERSION);
		}
		return version;
	}
	protected abstract void sendInternalMail();

	protected String createHtmlContent() {
		final StringBuilder builder = new StringBuilder(2048);
		builder.append("<!DOCTYPE html><html><body>\n");
		builder.append("<p>This is a test email of ");
		builder.append(getProductName());
		builder.append(" at ");
		builder.append(getAtlassianLink());
		builder.append(".</p>\n");
		builder.append("<p>Should you have received this, the S/Notify mailer library may not be properly configured or missing entirely. Please go to <i>Manage Apps</i>, select <i>S/Notify</i>, and click <i>Get Started</i> to check if there is a problem.</p>\n");
		builder.append("</body></html>");
		return builder.toString();
	}

	protected String createTextContent() {
		return "This is a test email of " + getProductName() + " at " + getAtlassianLink() + ".\n\nShould you have received this, the S/Notify mailer library may not be properly configured or missing entirely. Please go to Manage Apps, select S/Notify, and click Get Started to check if there is a problem.";
	}

	private String atlassianUrl;
	public String getAtlassianUrl() {
		return atlassianUrl;
	}

	public void setAtlassianUrl(final String atlassianUrl) {
		this.atlassianUrl = atlassianUrl;
	}

	private ProductInformation productInfo;
	public ProductInformation getProductInfo() {
		return productInfo;
	}

	public void setProductInfo(final ProductInformation productInfo) {
		this.productInfo = productInfo;
	}

	protected ISnotifyAppProperties getAppProps() {
		return appProps;
	}

	/**
	 * Returns HTML markup, which the text body embeds as well; removeEnd drops at most one
	 * trailing slash, so a URL ending "x/" appears as "x" in both the href and the link text.
	 */
	private String getAtlassianLink() {
		if (getAtlassianUrl() == null) {
			return "<b>Unknown Atlassian Instance</b>";
		} else {
			final String url = StringUtils.removeEnd(getAtlassianUrl(), "/");
			return "<a href=\"" + url + "\">" + url + "</a>";
		}
	}

	protected String getProductName() {
		if (getProductInfo() != null) {
			return getProductInfo().getProduct();
		} else {
			return "S/Notify";
		}
	}
}
