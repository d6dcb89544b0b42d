/*
 * Checks whether a PGP key server location can be used to look up a given email, adding each
 * step's result to the inherited builder. The steps run in a chain: check that an email is
 * present, build the lookup URL and check its host, connect over HTTP (following redirects), then
 * scan the response for a uid line with the email. Each step adds a subtitle and message, calls
 * build(), and moves on only when it succeeds. The lookup URL depends on searchEmail, so setEmail
 * must be called before doVerify.
 */
package net.brilara.snotify.atlassian.gui.keysource.verification.pgp;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

import net.brilara.cryptography.key.loader.pgp.PgpKeyServerLoader;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.gui.keysource.verification.AKeySourceVerification;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpKeyServerVerification extends AKeySourceVerification {

	/**
	 * Asks for the machine-readable index with exact matching. The URL-encoded searchEmail,
	 * including its angle brackets, is appended after "search=".
	 */
	private static final String VERIFY_KEYSERVER_FILE_PART = "/pks/lookup?op=index&options=mr&exact=on&search=";
	private static final String HEADER_FIELD_LOCATION = "Location";

	private static final Logger log = LoggerFactory.getLogger(PgpKeyServerVerification.class);

	// The URL of the key server
	private final String location;
	// The user's email address
	private String email;
	// The email address how it should be searched on the key server
	private String searchEmail;

	/**
	 * Throws IllegalArgumentException for a null location. The email stays null until setEmail is
	 * called, so a verification built this way stops at the email check with a warning.
	 */
	public PgpKeyServerVerification(final String location, final ISnotifyI18n i18n) {
		super(i18n);
		this.location = location;
		if (location == null) {
			throw new IllegalArgumentException("Location must not be null.");
		}
		this.getBuilder().title("net.brilara.snotify.pgp-keyserver-verification.title");
	}

	/**
	 * Checks the key server the loader uses for the given email.
	 */
	public PgpKeyServerVerification(final PgpKeyServerLoader loader, final String email, final ISnotifyI18n i18n) {
		// Uses the loader's key server URL as the location, then derives searchEmail from the
		// email.
		this(loader.getKeyServerUrl(), i18n);
		setEmail(email);
	}

	@Override
	protected void doVerify() throws Exception {
		// Failures are recorded as builder entries rather than thrown, because every step catches
		// its own exceptions.
		this.emailPresent();
	}

	/**
	 * A blank email (null, empty or whitespace only) adds a warning and ends the chain before any
	 * URL is built.
	 */
	private void emailPresent() {
		// Check if email is present
		if (StringUtils.isBlank(this.email)) {
			// No email address to check given
			getBuilder().warning();
			getBuilder().subTitle("net.brilara.snotify.pgp-keyserver-verification.emailPresent.failure.title");
			getBuilder().message("net.brilara.snotify.pgp-keyserver-verification.emailPresent.failure.message",
					this.location);
			build();
		} else {
			// Check if location is valid
			this.validateKeyServerUrl();
		}
	}

	/**
	 * Checks if the entered key server location is valid by creating the correctly
	 * formatted URL.
	 */
	private void validateKeyServerUrl() {
		log.debug("Verifying PGP key server location: {}", this.location);
		try {
			// Create URL and evaluate host
			final URL url = createKeyServerUrl(this.location);

			// A URL can parse and still have no host, e.g. "file:/tmp/x" gives an empty host.
			if (!url.getHost().isEmpty()) {
				// Success if host is not empty
				getBuilder().success();
				getBuilder()
						.subTitle("net.brilara.snotify.pgp-keyserver-verification.validUrl.success.title");
				getBuilder().message("net.brilara.snotify.pgp-keyserver-verification.validUrl.success.message",
						this.location);
				// The valid-URL entry is built before connecting, so the report keeps it even if
				// the connection step fails.
				build();
				// URL seems to be valid, so try to connect
				this.checkConnection(url);
			} else {
				// Missing host, so it is invalid
				getBuilder().error();
				getBuilder().subTitle(
						"net.brilara.snotify.pgp-keyserver-verification.validUrl.missingHost.title");
				getBuilder()
						.message("net.brilara.snotify.pgp-keyserver-verification.validUrl.missingHost.message",
								this.location);
				build();
			}
		} catch (Exception e) {
			// Reached for MalformedURLException from createKeyServerUrl, such as an unknown
			// protocol, or a null location passed to the constructor.
			log.debug("Key server location is not a valid URL: " + this.location, e);
			// URL exception, so it is invalid
			getBuilder().error();
			getBuilder()
					.subTitle("net.brilara.snotify.pgp-keyserver-verification.validUrl.exception.title");
			getBuilder().message(
					"net.brilara.snotify.pgp-keyserver-verification.validUrl.exception.message",
					this.location, e.getClass().getSimpleName(), e.getLocalizedMessage());
			build();
		}
	}

	private void checkConnection(URL url) {
		log.debug("Verification of PGP key server. Used URL: {}", url);
		HttpURLConnection connection = null;
		try {
			// A non-HTTP protocol such as file makes this cast throw ClassCastException, which has
			// its own catch below.
			connection = (HttpURLConnection) url.openConnection();
			// Waits at most 10 seconds to connect and 15 seconds for each read.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(15000);
			connection.connect();

			final int responseCode = connection.getResponseCode();
			final String responseMessage = connection.getResponseMessage();
			log.debug("Response code for key server {} : {} ({})", this.location, responseCode, responseMessage);
			// Any 2xx code counts as reachable, and the body is then searched for the email while
			// the connection is still open.
			if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
				getBuilder().success();
				getBuilder().subTitle("net.brilara.snotify.pgp-keyserver-verification.connect.success.title");
				getBuilder().message("net.brilara.snotify.pgp-keyserver-verification.connect.success.message", url);
				build();

				checkResponseForEmail(connection);
			} else if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE
					&& responseCode < HttpURLConnection.HTTP_BAD_REQUEST
					&& connection.getHeaderField(HEADER_FIELD_LOCATION) != null) {
				// Found a redirect
				final String newLocation = connection.getHeaderField(HEADER_FIELD_LOCATION);
				// HttpURLConnection already follows same-protocol redirects by default, so this
				// branch mainly sees ones it does not follow, such as http to https. The Location
				// value is used as given, so a relative value makes new URL throw, and that
				// exception lands in the generic catch.
				log.debug("Redirect to new location: {}", newLocation);
				getBuilder().info();
				getBuilder().subTitle("net.brilara.snotify.pgp-keyserver-verification.connect.redirect.title");
				getBuilder().message("net.brilara.snotify.pgp-keyserver-verification.connect.redirect.message",
						newLocation);
				build();
				// The recursive call opens, reports on and disconnects its own connection.
				checkConnection(new URL(newLocation));
			} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				// Server is reachable, so report success, but warn that nothing was found
				getBuilder().success();
				getBuilder().subTitle("net.brilara.snotify.pgp-keyserver-verification.connect.success.title");
				getBuilder().message("net.brilara.snotify.pgp-keyserver-verification.connect.success.message", url);
				build();

				getBuilder().warning();
				getBuilder().subTitle("net.brilara.snotify.pgp-keyserver-verification.connect.notfound.title");
				getBuilder().message("net.brilara.snotify.pgp-keyserver-verification.connect.notfound.message",
						this.email);
				build();
			} else {
				// Logs the full header map only at debug level, since building it is wasted work
				// otherwise.
				if (log.isDebugEnabled()) {
					log.debug("Headers: {}", connection.getHeaderFields());
				}
				getBuilder().error();
				getBuilder().subTitle("net.brilara.snotify.pgp-keyserver-verification.connect.failure.title");
				getBuilder().message("net.brilara.snotify.pgp-keyserver-verification.connect.failure.message", url,
						responseCode, responseMessage);
				build();
			}
		} catch (ClassCastException e) {
			log.debug("\"" + url + "\" isn't a HTTP-connection.", e);
			getBuilder().error();
			getBuilder().subTitle("net.brilara.snotify.pgp-keyserver-verification.connect.nothttp.title");
			getBuilder().message("net.brilara.snotify.pgp-keyserver-verification.connect.nothttp.message", url);
			build();
		} catch (Exception e) {
			log.debug("Could not connect to \"" + url + "\".", e);
			getBuilder().error();
			getBuilder().subTitle("net.brilara.snotify.pgp-keyserver-verification.connect.exception.title");
			getBuilder()
					.message("net.brilara.snotify.pgp-keyserver-verification.connect.exception.message", url,
							e.getClass().getSimpleName(), e.getLocalizedMessage());
			build();
		} finally {
			// Runs after checkResponseForEmail or the recursive redirect call has finished, so the
			// body is read before the connection is released.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Checks if the email address is present at the key server.
	 * 
	 * @param connection The connection to the key server
	 */
	private void checkResponseForEmail(final HttpURLConnection connection) {
		log.debug("Checking server response for email <{}>.", this.email);
		Exception error = null;
		boolean emailFound = false;
		try (final InputStream is = connection.getInputStream();) {
			final String encoding = connection.getContentEncoding();
			// Falls back to UTF-8 when the response carries no Content-Encoding header.
			try (final LineIterator lineIterator = IOUtils.lineIterator(is, encoding != null ? encoding : "UTF-8");) {
				while (lineIterator.hasNext()) {
					String line = URLDecoder.decode(lineIterator.nextLine(), "UTF-8").toLowerCase(Locale.ROOT);
					log.trace(line);
					if (line.startsWith("uid:") && line.contains(this.searchEmail)) {
						// Found a line with "uid:" and the email address
						emailFound = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			log.debug("Error reading server response from: " + connection.getURL(), e);
			error = e;
		}

		// Log and return result
		log.debug("Email <{}> found on key server: {}", this.email, emailFound);
		// An error takes priority over the found flag, and the debug line above then logs false.
		if (error != null) {
			getBuilder().error();
			getBuilder().subTitle("net.brilara.snotify.pgp-keyserver-verification.checkEmail.exception.title");
			getBuilder().message("net.brilara.snotify.pgp-keyserver-verification.checkEmail.exception.message",
					this.email, error.getClass().getSimpleName(), error.getLocalizedMessage());
		} else if (emailFound) {
			getBuilder().info();
			getBuilder().subTitle("net.brilara.snotify.pgp-keyserver-verification.checkEmail.success.title");
			getBuilder().message("net.brilara.snotify.pgp-keyserver-verification.checkEmail.success.message",
					this.email);
		} else {
			getBuilder().warning();
			getBuilder().subTitle("net.brilara.snotify.pgp-keyserver-verification.checkEmail.failure.title");
			getBuilder().message("net.brilara.snotify.pgp-keyserver-verification.checkEmail.failure.message",
					this.email);
		}
		// A single build call records whichever of the three results was chosen.
		build();
	}

	/**
	 * Creates a correctly formatted URL for the PGP key server.
	 * 
	 * @param base The base URL of the key server
	 * @return Correctly formatted URL for the PGP key server
	 * @throws MalformedURLException URL can't be generated
	 */
	private URL createKeyServerUrl(String base) throws MalformedURLException {
		// Check is hkp(s) URL was entered
		boolean hkpFound = base.startsWith("hkp");
		URL url;
		if (hkpFound) {
			hkpFound = true;
			url = new URL("http" + base.substring(3));
		} else {
			url = new URL(base);
		}

		String file;
		try {
			file = VERIFY_KEYSERVER_FILE_PART + URLEncoder.encode(this.searchEmail, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.debug(e.getMessage(), e);
			// Appends the email unencoded only if UTF-8 is reported as unsupported.
			file = VERIFY_KEYSERVER_FILE_PART + this.searchEmail;
		}

		// Only hkp or hkps locations without an explicit port get a default: 11371 for http and
		// 443 for https. Other URLs keep their port, where -1 means the protocol default. Any path
		// or query in the base is replaced by the lookup file.
		if (hkpFound && url.getPort() == -1) {
			int port = url.getProtocol().equals("http") ? 11371 : 443;
			url = new URL(url.getProtocol(), url.getHost(), port, file);
		} else {
			url = new URL(url.getProtocol(), url.getHost(), url.getPort(), file);
		}

		return url;
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(final String email) {
		this.email = email;
		this.searchEmail = email == null ? null : '<' + email.toLowerCase(Locale.ROOT) + '>';
	}

}
