/*
 * Holds a product name, version and host name as a mutable bean, and offers two static lookups
 * that fill such values from the running environment. loadVersion reads the version from the
 * manifest of the jar this class was loaded from and falls back to the package's implementation
 * version. loadHostName asks the network layer first, then environment variables. Both lookups log
 * the failures they catch at debug level instead of throwing.
 */
package net.brilara.cryptography.version;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.CodeSource;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import net.brilara.snotify.atlassian.common.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Name and version of the product and the name of the host it runs on, e.g. for
 * message headers.
 */
public class ProductInformation implements IVersion {

	private static final Logger log = LoggerFactory.getLogger(ProductInformation.class);

	private String product;

	private String version;

	private String host;

	/**
	 * Leaves all three fields null, which toString prints as "null".
	 */
	public ProductInformation() {
	}

	public ProductInformation(String product, String version, String host) {
		this.product = product;
		this.version = version;
		this.host = host;
	}

	/**
	 * @return The version of this library: the bundle version in the manifest of the jar holding
	 *         this class, else the implementation version of its package, else <code>null</code>.
	 */
	public static String loadVersion() {
		try {
			CodeSource codeSource = ProductInformation.class.getProtectionDomain().getCodeSource();
			URL location = codeSource == null ? null : codeSource.getLocation();
			// Only a location ending in ".jar" is opened; a class loaded from a directory goes
			// straight to the package lookup below.
			if (location != null && location.getPath().endsWith(".jar")) {
				try (InputStream in = location.openStream(); JarInputStream jar = new JarInputStream(in)) {
					Manifest manifest = jar.getManifest();
					String version = manifest == null ? null
							: manifest.getMainAttributes().getValue(Constants.MANIFEST_BUNDLE_VERSION_PROP);
					// A manifest without the bundle version attribute also falls through to the
					// package lookup.
					if (version != null) {
						return version;
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as an unreadable jar, is logged at debug level only, and the
			// package lookup still runs.
			log.debug("Could not read version from manifest.", e);
		}
		Package pkg = ProductInformation.class.getPackage();
		// getPackage can return null, and the implementation version is null when the package
		// declares none.
		return pkg == null ? null : pkg.getImplementationVersion();
	}

	/**
	 * @return the name of the machine this server is running on
	 */
	public static String loadHostName() {
		// try to get host name first
		try {
			// Lookup order is the local host name, then the COMPUTERNAME variable, then HOSTNAME,
			// and finally "<Unknown>".
			String result = InetAddress.getLocalHost().getHostName();
			// An empty host name falls through to the environment variables.
			if (result != null && !result.isEmpty()) {
				return result;
			}
		} catch (UnknownHostException e) {
			// Only UnknownHostException is caught here; any other exception leaves the method.
			log.debug("Could not retrieve host name.", e);
		}

		// if not possible, try to get it from environment properties
		try {
			String host = System.getenv("COMPUTERNAME");
			// Unlike the host name lookup above, an empty COMPUTERNAME value is returned as it is.
			if (host != null) {
				return host;
			}
			host = System.getenv("HOSTNAME");
			if (host == null) {
				return "<Unknown>";
			}
			return host;
		} catch (SecurityException e) {
			// A SecurityException from reading the environment also yields "<Unknown>".
			log.debug("Could not retrieve host name from environment properties.", e);
			return "<Unknown>";
		}
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	@Override
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	@Override
	public String toString() {
		return product + " " + version + " on " + host;
	}
}
