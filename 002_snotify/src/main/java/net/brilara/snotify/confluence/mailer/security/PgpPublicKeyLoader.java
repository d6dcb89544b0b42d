/*
 * Looks up a PGP public key for an email address on an HKP key server. loadKey first runs the
 * index operation in machine-readable form for the bracketed address and parses the
 * colon-separated pub and uid lines into the IDs of unexpired matching keys. It then fetches each
 * ID with the get operation and wraps each parsed key ring collection as a SnotifyPgpKey. The
 * valid key whose encryption key is newest is returned; otherwise a key carrying a status explains
 * the failure. The timeout and encoding settings are read again on every request, so setters must
 * run before loadKey.
 */
package net.brilara.snotify.confluence.mailer.security;

import com.atlassian.confluence.web.UrlBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.brilara.snotify.confluence.mailer.security.key.EKeyValidity;
import net.brilara.snotify.confluence.mailer.security.key.SnotifyPgpKey;
import net.brilara.snotify.confluence.mailer.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpPublicKeyLoader {

	private static final Logger log = LoggerFactory.getLogger(PgpPublicKeyLoader.class);

	private final String keyServer;

	private final String email;

	/**
	 * When true, the index search term is URL-encoded with UTF-8; the get request never encodes
	 * its hex ID.
	 */
	private boolean encodeSearchParam = true;

	/**
	 * Milliseconds, applied separately to the connect phase and the read phase of every
	 * connection.
	 */
	private int timeout = 20000;

	/**
	 * Fields are assigned before the checks, but a null server or email still aborts construction
	 * with IllegalArgumentException.
	 */
	public PgpPublicKeyLoader(String keyServer, String email) {
		super();

		this.keyServer = keyServer;
		this.email = email;

		if (keyServer == null) {
			throw new IllegalArgumentException("Base URL must not be null.");
		} else if (email == null) {
			throw new IllegalArgumentException("Email must not be null.");
		}
	}

	/**
	 * Never returns null: an IOException from the index lookup yields ERROR, no matching IDs yield
	 * NOT_FOUND, and otherwise getNewestKey decides, returning an ERROR key when every fetch
	 * failed.
	 */
	public SnotifyPgpKey loadKey() {
		log.info("Looking up public key for email {} from: {}", getEmail(), this.keyServer);
		Set<String> keyIds;
		try {
			keyIds = getKeyIdsFromServer(this.keyServer, "<" + getEmail() + ">");
		} catch (IOException e) {
			log.warn("Error retrieving public key from key server for email: " + getEmail(), e);
			return new SnotifyPgpKey(EKeyValidity.ERROR);
		}
		if (keyIds.isEmpty()) {
			return new SnotifyPgpKey(EKeyValidity.NOT_FOUND);
		}
		List<SnotifyPgpKey> keys = getKeysFromServer(this.keyServer, keyIds);
		SnotifyPgpKey key = getNewestKey(keys);
		if (key.getKeyValidity() == EKeyValidity.VALID) {
			log.info("Found public key for email {} with ID: {}", getEmail(), PgpUtil.getPrettyId(key.getMasterKey()));
		} else {
			log.info("No public key found for email: {}", getEmail());
		}
		return key;
	}

	/**
	 * Keeps the VALID key whose encryption key has the latest creation time; on a tie the first
	 * one seen stays, because the comparison is strict.
	 */
	private SnotifyPgpKey getNewestKey(Collection<SnotifyPgpKey> keys) {
		EKeyValidity fallbackValidity = EKeyValidity.ERROR;
		long newestCreationTime = 0;
		SnotifyPgpKey newestKey = null;
		for (SnotifyPgpKey key : keys) {
			if (key.getKeyValidity() == EKeyValidity.VALID) {
				PGPPublicKey encKey = key.getEncryptionKey();
				if (encKey.getCreationTime().getTime() > newestCreationTime) {
					newestCreationTime = encKey.getCreationTime().getTime();
					newestKey = key;
				}
			} else {
				// The status of the last non-valid key seen becomes the fallback, replacing ERROR.
				fallbackValidity = key.getKeyValidity();
			}
		}
		// A missing key is replaced by a status key at any log level; key details are logged only
		// when a key exists and debug is on.
		if (newestKey == null || !log.isDebugEnabled()) {
			if (newestKey == null) {
				log.debug("Could not find a valid key. Most likely explanation: {}", fallbackValidity);
				newestKey = new SnotifyPgpKey(fallbackValidity);
			}
		} else {
			PGPPublicKey encKey = newestKey.getEncryptionKey();
			PGPPublicKey masterKey = newestKey.getMasterKey();
			String prettyEncKeyId = PgpUtil.getPrettyId(encKey);
			String prettyMasterKeyId = PgpUtil.getPrettyId(masterKey);
			log.debug("Most current key (ID: {}, Master Key ID: {}). Creation time: {}",
					new Object[] { prettyEncKeyId, prettyMasterKeyId, encKey.getCreationTime() });
		}
		return newestKey;
	}

	private List<SnotifyPgpKey> getKeysFromServer(String baseUrl, Collection<String> keyIds) {
		List<SnotifyPgpKey> keys = new ArrayList<>(keyIds.size());
		for (String keyId : keyIds) {
			PGPPublicKeyRingCollection key = getKeyFromServer(baseUrl, keyId);
			if (key != null) {
				SnotifyPgpKey pgpKey = new SnotifyPgpKey(key, getEmail());
				keys.add(pgpKey);
			}
		}
		return keys;
	}

	/**
	 * A 404 response yields an empty set rather than an exception, and other I/O failures
	 * propagate to loadKey.
	 */
	private Set<String> getKeyIdsFromServer(String baseUrl, String searchFor) throws IOException {
		Set<String> keyIds = new HashSet<>();
		URL url = createUrl(baseUrl, searchFor, "index", isEncodeSearchParam());
		HttpURLConnection connection = null;

		try {
			connection = createConnection(url);
			log.debug("Connecting to: {}", connection.getURL());
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				log.debug("No public key found (response code 404) for: {}", searchFor);
				return keyIds;
			}

			try (InputStream is = connection.getInputStream()) {
				// Seconds, because the expiration fields in the machine-readable listing are epoch
				// seconds.
				long currentTime = System.currentTimeMillis() / 1000L;
				String keyId = null;
				boolean skipToNextKey = false;
				String encoding = connection.getContentEncoding();
				// Falls back to UTF-8 when the response has no content encoding header.
				for (LineIterator lineIterator = IOUtils.lineIterator(is, encoding != null ? encoding : "UTF-8"); lineIterator
						.hasNext();) {
					// Unescaping turns entities such as &lt; back into '<' so uids can match the
					// bracketed search term.
					String line = StringEscapeUtils.unescapeHtml(lineIterator.nextLine());
					log.trace(line);
					if (line.startsWith("pub:")) {
						// Set before parsing, so a pub line with fewer than seven fields leaves
						// its uid lines ignored.
						skipToNextKey = true;
						keyId = null;
						// For "pub:ABCD:1:2048:1400000000:1500000000:r", parts[5] is 1500000000
						// and parts[6] is "r"; the expiration is in the past, so this key's uids
						// are skipped. If the flags field were empty, the key would be kept
						// regardless of the expiration.
						String[] parts = line.split(":", 7);
						if (parts.length == 7) {
							keyId = parts[1];
							String expirationDate = parts[5];
							String flags = parts[6];
							boolean validKey = flags.isEmpty() || expirationDate.isEmpty()
									|| Long.parseLong(expirationDate) > currentTime;
							skipToNextKey = !validKey;
						}
					} else if (!skipToNextKey && line.startsWith("uid:")) {
						String[] parts = line.split(":", 5);
						if (parts.length == 5 && parts[1].contains(searchFor)) {
							log.info("Found matching public key for {} with ID: {}", searchFor, keyId);
							// The set removes duplicates when several uids of one key match.
							keyIds.add(keyId);
						}
					}
				}
			}

		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		if (keyIds.isEmpty()) {
			log.debug("No public key found for: {}", searchFor);
		} else {
			log.debug("Key IDs found for {}: {}", searchFor, keyIds);
		}
		return keyIds;
	}

	/**
	 * Returns null on a 404, an I/O error or an unparsable key; getKeysFromServer drops nulls, so
	 * one failed ID does not stop the others.
	 */
	private PGPPublicKeyRingCollection getKeyFromServer(String baseUrl, String keyId) {
		log.debug("Looking up pulic key with ID: " + keyId);
		URL url = null;
		HttpURLConnection connection = null;
		try {
			url = createUrl(baseUrl, "0x" + keyId, "get", false);
			connection = createConnection(url);
			log.debug("Connecting to: {}", connection.getURL());
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				log.debug("No public key found with ID: {}", keyId);
				return null;
			}

			try (InputStream is = connection.getInputStream()) {
				PGPPublicKeyRingCollection publicCollection = PgpUtil.getPublicCollection(IOUtils.toByteArray(is));
				return publicCollection;
			}
		} catch (IOException e) {
			log.warn("Error retrieving public key with ID " + keyId + " from keyserver for email: " + getEmail(), e);
		} catch (PGPException e) {
			log.warn("Error reading public key with ID " + keyId + " from keyserver for email: " + getEmail(), e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	protected URL createUrl(String baseUrl, String searchFor, String operation, boolean encode)
			throws UnsupportedEncodingException, MalformedURLException {
		String basePath = "pks/lookup";
		String searchArg = "search";
		String operationArg = "op";
		String optionsArg = "options";
		String exactArg = "exact";

		boolean hkpFound = false;
		String baseHostPath;
		if (baseUrl.startsWith("hkp")) {
			hkpFound = true;
			baseHostPath = "http" + baseUrl.substring("hkp".length());
		} else {
			baseHostPath = baseUrl;
		}

		if (!baseHostPath.endsWith("/")) {
			baseHostPath = baseHostPath + "/";
		}
		baseHostPath = baseHostPath + basePath;

		UrlBuilder builder = new UrlBuilder(baseHostPath);
		builder.add(operationArg, operation);
		builder.add(optionsArg, "mr");
		builder.add(exactArg, "on");

		StringBuilder urlString = new StringBuilder(builder.toUrl());

		// The search parameter is appended by hand after the builder's query, so that the encode
		// flag alone decides whether it is escaped.
		urlString.append('&');
		urlString.append(searchArg);
		urlString.append('=');
		urlString.append(encode ? URLEncoder.encode(searchFor, "UTF-8") : searchFor);

		URL url = new URL(urlString.toString());
		if (hkpFound && url.getPort() == -1) {
			int port = !url.getProtocol().equals("http") ? 443 : 11371;
			// getFile keeps both the path and the query, so only the port changes.
			return new URL(url.getProtocol(), url.getHost(), port, url.getFile());
		}
		return url;
	}

	/**
	 * Each request opens its own connection, and the caller disconnects it in a finally block.
	 */
	private HttpURLConnection createConnection(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setAllowUserInteraction(false);
		connection.setDoOutput(false);
		connection.setConnectTimeout(getTimeout());
		connection.setReadTimeout(getTimeout());
		return connection;
	}

	public String getKeyServerUrl() {
		return this.keyServer;
	}

	public String getEmail() {
		return this.email;
	}

	public int getTimeout() {
		return this.timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public boolean isEncodeSearchParam() {
		return this.encodeSearchParam;
	}

	public void setEncodeSearchParam(boolean encodeSearchParam) {
		this.encodeSearchParam = encodeSearchParam;
	}
}
