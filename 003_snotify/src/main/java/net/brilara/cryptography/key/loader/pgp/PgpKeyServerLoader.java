package net.brilara.cryptography.key.loader.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link IKeyLoader} which will retrieve a PGP public key from a key server.
 *
 */
public class PgpKeyServerLoader extends AKeyLoader<PgpEncryptionKey, String> {
  // The logger of this class.
  private static final Logger log = LoggerFactory.getLogger(PgpKeyServerLoader.class);

  // The HTTP field name to use in case of redirect.
  private static final String HEADER_FIELD_LOCATION = "Location";

  // The key server to ask for keys.
  private final String keyServer;

  // Flag indicating, that the search parameters need to encoded in UTF-8 charset. Default:
  // <code>true</code>.
  private boolean encodeSearchParam = true;

  // The timeout (in milliseconds) for the server request. Default: <code>20000</code>.
  private int timeout = 20000;

  /**
   * Constructor to create a {@link PgpKeyServerLoader}.
   *
   * @param keyServer
   *          the key server to connect
   */
  public PgpKeyServerLoader(final String keyServer) {
    super();
    this.keyServer = keyServer;

    // Only null is rejected. An empty key server string fails later in createUrl with
    // StringIndexOutOfBoundsException, which AKeyLoader turns into an ERROR key.
    if (keyServer == null) {
      throw new IllegalArgumentException("Base URL must not be null.");
    }
  }

  @Override
  protected PgpEncryptionKey loadInternalKey(final String email) throws Exception {
    log.info("Looking up public key for email <{}> from: {}", email, this.keyServer);

    // Get the key IDs from the server first.
    final Set<String> keyIds;
    try {
      keyIds =
          this.getKeyIdsFromServer(this.keyServer,
              "<" + email.toLowerCase(Locale.ROOT) + ">");
    } catch (final IOException e) {
      // Only an IOException in the index lookup yields ERROR. Failures while fetching single keys
      // are logged and skipped in getKeysFromServer.
      log.warn("Error retrieving public key from key server for email: <" + email + ">", e);
      return this.getValidityKey(EKeyValidity.ERROR);
    }

    // If no keyids were found => return
    if (keyIds.isEmpty()) {
      // No matching IDs means no "get" requests are sent at all.
      return this.getValidityKey(EKeyValidity.NOT_FOUND);
    }

    // Get all keys from the keyids.
    final List<PgpEncryptionKey> keys = this.getKeysFromServer(this.keyServer, keyIds, email);

    // Filter out the newest key.
    final PgpEncryptionKey key = this.getNewestKey(keys);

    // getNewestKey never returns null. If no valid key was found it returns a validity key, and
    // its master key is not read on that branch.
    if (key.getKeyValidity() == EKeyValidity.VALID) {
      log.info("Found public key for email <{}> with ID: {}", email,
          PgpUtil.getPrettyId(key.getMasterKey()));
    } else {
      log.info("No public key found for email: <{}>", email);
    }

    return key;
  }

  /**
   * Method to retrieve the key IDs from the server for a given search term and extracting the key
   * IDs. This method will follow redirects as well as try to connect via HTTP in case of HKP.
   *
   * @param baseUrl
   *          the base URL (with hkp:// or http://)
   * @param searchFor
   *          the search term
   * @return the IDs of the found keys or {@link Collections#emptySet()}
   * @throws IOException
   *           thrown in case of any error
   */
  private Set<String> getKeyIdsFromServer(final String baseUrl, final String searchFor)
      throws IOException {
    log.debug("Looking up public key for {} from: {}", searchFor, baseUrl);

    // Construct the URL.
    final URL url = this.createUrl(baseUrl, searchFor, "index", this.isEncodeSearchParam());

    // Delegates to the URL overload, which also follows redirects.
    return this.getKeyIdsFromServer(url, searchFor);
  }

  /**
   * Method to retrieve the key IDs from the server for a given URL and extracting the key IDs. This
   * method will follow redirects as well as try to connect via HTTP in case of HKP.
   *
   * @param url
   *          the URL to look. Follows redirects if the server replies to do so.
   * @param searchFor
   *          the search term
   * @return the IDs of the found keys or {@link Collections#emptySet()}
   * @throws IOException
   *           thrown in case of any error
   */
  private Set<String> getKeyIdsFromServer(final URL url, final String searchFor)
      throws IOException {
    Set<String> keyIds;
    HttpURLConnection connection = null;

    try {
      connection = this.createConnection(url);

      // Send the request.
      log.debug("Connecting to: {}", connection.getURL());
      connection.connect();

      // Only exactly 200 is parsed as an index here. Other 2xx codes fall into the error branch
      // and give an empty set, unlike getKeyFromServer, which accepts 200 to 299.
      final int responseCode = connection.getResponseCode();
      final String responseMessage = connection.getResponseMessage();

      log.debug("Response code for key server {} : {} ({})", new Object[] {url.getHost(),
          Integer.valueOf(responseCode), responseMessage});

      // Successful
      if (responseCode == HttpURLConnection.HTTP_OK) {
        log.debug("Found public key(s) for: {}", searchFor);
        keyIds = this.getKeyIdsFromServer(connection, searchFor);
      }

      // Redirect => reconnect to the new location.
      else if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE && responseCode < HttpURLConnection.HTTP_BAD_REQUEST
          && connection.getHeaderField(HEADER_FIELD_LOCATION) != null) {
        // The Location value must be an absolute URL, because new URL(String) throws
        // MalformedURLException for a relative one. This connection is disconnected only after the
        // nested call returns.
        final String newLocation = connection.getHeaderField(HEADER_FIELD_LOCATION);
        log.debug("Response code {} received. Redirect to new location: {}",
            Integer.valueOf(responseCode), newLocation);

        // Reconnect over the new Location
        keyIds = this.getKeyIdsFromServer(new URL(newLocation), searchFor);
      }

      // Not found
      else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
        log.debug("No public key found for: {}", searchFor);
        // A 404 and any unexpected status both produce an empty set, so loadInternalKey reports
        // NOT_FOUND rather than ERROR for them.
        keyIds = Collections.emptySet();
      }

      // Something else happened => log an error.
      else {
        log.error(
            "Connecting to key server \"{}\" not successful. Server returned response code {}: {}",
            new Object[] {url, Integer.valueOf(responseCode), responseMessage});

        // Log the header fields as debug, if DEBUG logging is enabled.
        if (log.isDebugEnabled()) {
          log.debug("Headers: {}", connection.getHeaderFields());
        }

        keyIds = Collections.emptySet();
      }
    } finally {
      // Disconnect the connection (frees resources)
      if (connection != null) {
        // Runs also when reading or parsing throws.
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
   * Method to extract the key IDs from the input stream of an HTTP connection to a key server.
   *
   * @param connection
   *          the connection to get the content from.
   * @param searchFor
   *          the search term
   * @return the found key IDs or an empty set
   * @throws IOException
   *           thrown in case of any IO error
   */
  private Set<String> getKeyIdsFromServer(final HttpURLConnection connection,
      final String searchFor) throws IOException {
    // Parses the machine-readable index. Key lines look like
    // "pub:keyid:algo:keylen:created:expires:flags" and user ID lines like
    // "uid:text:created:expires:flags".
    final Set<String> keyIds = new HashSet<>();

    // Parse the lines and get the key IDs from that response.
    try (InputStream is = connection.getInputStream()) {
      // The expiration field is in epoch seconds, so milliseconds are divided by 1000, e.g.
      // 1700000000123 becomes 1700000000.
      final long currentTime = System.currentTimeMillis() / 1000;
      String keyId = null;
      boolean skipToNextKey = false;

      final String encoding = connection.getContentEncoding();
      // Falls back to UTF-8 when the response has no Content-Encoding header.
      final LineIterator lineIterator = IOUtils.lineIterator(is, (encoding != null) ? encoding : "UTF-8");

      while (lineIterator.hasNext()) {
        // The line is percent-decoded, then lowercased, so key IDs come out as lowercase hex.
        // Malformed escapes throw IllegalArgumentException, which AKeyLoader turns into ERROR.
        final String line =
            URLDecoder.decode(lineIterator.nextLine(), "UTF-8")
                .toLowerCase(Locale.ROOT);
        log.trace(line);

        // New key record.
        if (line.startsWith("pub:")) {
          // Each pub line resets the state. Its uid lines are skipped until the record is shown
          // valid, so a pub line with fewer than 7 fields hides all of its uids.
          skipToNextKey = true;
          keyId = null;

          // With a limit of 7, any extra colons stay inside the flags field.
          final String[] parts = line.split(":", 7);
          if (parts.length == 7) {
            keyId = parts[1];

            // Check, if the key is actually valid.
            final String expirationDate = parts[5];
            final String flags = parts[6];
            // A key is rejected only if it has flags and also an expiration at or before now. With
            // the current time at 1000, "...:900:950:" passes, "...:900:950:r" fails and
            // "...:900::r" passes. Long.parseLong is reached only when both fields are non-empty;
            // a non-numeric value throws NumberFormatException.
            final boolean validKey = flags.isEmpty() || expirationDate.isEmpty()
                || Long.parseLong(expirationDate) > currentTime;

            skipToNextKey = !validKey;
          }
        }

        // Key record information.
        else if (!skipToNextKey && line.startsWith("uid:")) {
          // Check, if the key-info contains the search string => we have a match.
          final String[] parts = line.split(":", 5);
          // All five fields must be present. The set keeps each key ID once, even if several of
          // its uids match.
          if (parts.length == 5 && parts[1].contains(searchFor)) {
            log.info("Found matching public key for {} with ID: {}", searchFor, keyId);
            keyIds.add(keyId);
          }
        }
      }
    }
    return keyIds;
  }

  /**
   * Method to load the public keys given in the collection from the key server.
   *
   * @param baseUrl
   *          the server URL.
   * @param keyIds
   *          the key IDs to download
   * @param email
   *          the email the keys must match
   * @return a list of successful downloaded keys or an empty list.
   */
  private List<PgpEncryptionKey> getKeysFromServer(final String baseUrl,
      final Collection<String> keyIds, final String email) {
    // A failing ID is logged and skipped, so one bad key does not drop the others. A null result
    // from a 404 or an unexpected status is skipped silently.
    final List<PgpEncryptionKey> keys = new ArrayList<>(keyIds.size());

    for (final String keyId : keyIds) {
      PGPPublicKeyRing key = null;

      try {
        key = this.getKeyFromServer(baseUrl, keyId);
      } catch (final IOException e) {
        log.warn("Error retrieving public key with ID " + keyId + " from keyserver for email: <"
            + email + ">", e);
      }

      // If the key was successfully downloaded => add to result list.
      if (key != null) {
        final PgpEncryptionKey pgpKey = new PgpEncryptionKey(key, email);
        pgpKey.setKeySource(this.getKeySource());

        keys.add(pgpKey);
      }
    }

    return keys;
  }

  /**
   * Method to download the public key for a given ID from the server.
   *
   * @param baseUrl
   *          the server to ask
   * @param keyId
   *          the key ID to download.
   * @return the downloaded key, or <code>null</code>.
   * @throws IOException
   *           thrown if any IO error occurred.
   */
  private PGPPublicKeyRing getKeyFromServer(final String baseUrl, final String keyId)
      throws IOException {
    // The ID is sent as "0x" plus the hex ID without URL encoding, e.g. search=0xabcd1234,
    // regardless of isEncodeSearchParam().
    log.debug("Looking up pulic key with ID: " + keyId);

    // Construct the URL.
    final URL url = this.createUrl(baseUrl, "0x" + keyId, "get", /* encode */false);

    return this.getKeyFromServer(url, keyId);
  }

  /**
   * Method to retrieve the public key for a given URL. This method will follow redirects as well as
   * try to connect via HTTP in case of HKP.
   *
   * @param url
   *          the URL to look. Follows redirects if the server replies to do so.
   * @param keyId
   *          the key id to query for
   * @return the downloaded public key or <code>null</code> in case of an error.
   * @throws IOException
   *           thrown in case of any io error
   */
  private PGPPublicKeyRing getKeyFromServer(final URL url, final String keyId) throws IOException {
    PGPPublicKeyRing keyRing;
    HttpURLConnection connection = null;

    try {
      connection = this.createConnection(url);

      // Send the request.
      log.debug("Connecting to: {}", connection.getURL());
      connection.connect();

      // Any 2xx status counts as success for a key download.
      final int responseCode = connection.getResponseCode();
      final String responseMessage = connection.getResponseMessage();

      log.debug("Response code for key server {} : {} ({})", new Object[] {url.getHost(),
          Integer.valueOf(responseCode), responseMessage});

      // Successful
      if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
        log.debug("Found public key for key ID: {}", keyId);

        // Load the key from server.
        try (InputStream is = connection.getInputStream()) {
          // A body that is not a parsable key throws IOException, which getKeysFromServer logs and
          // skips.
          keyRing = PgpUtil.loadPublicKey(is);
        }
      }

      // Redirect => reconnect to the new location.
      else if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE && responseCode < HttpURLConnection.HTTP_BAD_REQUEST
          && connection.getHeaderField(HEADER_FIELD_LOCATION) != null) {
        final String newLocation = connection.getHeaderField(HEADER_FIELD_LOCATION);
        log.debug("Redirect to new location: {}", newLocation);

        // Reconnect over the new Location
        keyRing = this.getKeyFromServer(new URL(newLocation), keyId);
      }

      // Not found
      else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
        log.debug("No public key found for key ID: {}", keyId);
        // Null tells getKeysFromServer to skip this ID.
        keyRing = null;
      }

      // Something else happened => log an error.
      else {
        log.error(
            "Could not retrieve key with key ID {} from key server \"{}\". Server returned response code {}: {}",
            new Object[] {keyId, url, Integer.valueOf(responseCode), responseMessage});

        // Log the header fields as debug, if DEBUG logging is enabled.
        if (log.isDebugEnabled()) {
          log.debug("Headers: {}", connection.getHeaderFields());
        }

        keyRing = null;
      }
    } finally {
      // Disconnect the connection (frees resources)
      if (connection != null) {
        connection.disconnect();
      }
    }

    return keyRing;
  }

  /**
   * Method to search through the keys and return the valid key with the newest creation time.
   *
   * @param keys
   *          the keys to search
   * @return the key with the newest creation time or a validity key if no valid key was found.
   */
  private PgpEncryptionKey getNewestKey(final Collection<PgpEncryptionKey> keys) {
    // Starts as ERROR, so an empty list (every download failed) yields ERROR. Otherwise the
    // validity of the last invalid key seen is used as the fallback.
    EKeyValidity fallbackValidity = EKeyValidity.ERROR;
    long newestCreationTime = 0l;
    PgpEncryptionKey newestKey = null;

    // Find the most current key.
    for (final PgpEncryptionKey key : keys) {
      if (key.getKeyValidity() == EKeyValidity.VALID) {
        final PGPPublicKey encKey = key.getKey();
        // The comparison uses the creation time of getKey(), not of the master key, and needs to
        // be strictly greater. Of keys created at 100, 200 and 200, the first key created at 200
        // wins. A key created exactly at epoch 0 is never picked.
        if (encKey.getCreationTime().getTime() > newestCreationTime) {
          newestCreationTime = encKey.getCreationTime().getTime();

          newestKey = key;
        }
      } else {
        fallbackValidity = key.getKeyValidity();
      }
    }

    if (newestKey != null && log.isDebugEnabled()) {
      final PGPPublicKey encKey = newestKey.getKey();
      final PGPPublicKey masterKey = newestKey.getMasterKey();
      final String prettyEncKeyId = PgpUtil.getPrettyId(encKey);
      final String prettyMasterKeyId = PgpUtil.getPrettyId(masterKey);

      log.debug("Most current key (ID: {}, Master Key ID: {}). Creation time: {}",
          new Object[] {prettyEncKeyId, prettyMasterKeyId, encKey.getCreationTime()});
    } else if (newestKey == null) {
      log.debug("Could not find a valid key. Most likely explanation: {}", fallbackValidity);
      newestKey = this.getValidityKey(fallbackValidity);
    }

    return newestKey;
  }

  /**
   * Method to create the URL for this object.
   *
   * @param baseUrl
   *          the base url to create the URL from.
   * @param searchFor
   *          the object (or type of objects) to look for.
   * @param operation
   *          the operation to send to the server.
   * @param encode
   *          <code>true</code> if the search parameter needs to be encoded in UTF-8.
   * @return the URL for the query on the server.
   * @throws UnsupportedEncodingException
   *           thrown if the UTF-8 encoding is not supported.
   * @throws MalformedURLException
   *           thrown if the resulting URL is malformed.
   */
  protected URL createUrl(final String baseUrl, final String searchFor, final String operation,
      final boolean encode) throws UnsupportedEncodingException, MalformedURLException {
    final String basePath = "pks/lookup";
    final String searchArg = "search";
    final String operationArg = "op";
    final String options = "options=mr";
    final String exact = "exact=on";

    // Create the URL
    final StringBuilder builder = new StringBuilder(1000);

    // Check, if we need to rewrite the URL scheme. With HKP this is an HTTP or HTTPS connection.
    boolean hkpFound = baseUrl.startsWith("hkp");
    if (hkpFound) {
      hkpFound = true;
      builder.append("http");
      // Remove the "hkp" prefix and add what is left over.
      builder.append(baseUrl.substring(3));
    }

    // Normal case: return path unchanged.
    else {
      builder.append(baseUrl);
    }

    // Ensure, that the server URL ends with a "/"
    if (baseUrl.charAt(baseUrl.length() - 1) != '/') {
      builder.append('/');
    }

    builder.append(basePath);
    builder.append('?');
    builder.append(options).append('&');
    builder.append(exact).append('&');
    builder.append(operationArg).append('=').append(operation).append('&');
    builder.append(searchArg).append('=').append(encode ? URLEncoder.encode(searchFor,
        "UTF-8") : searchFor);

    final URL url = new URL(builder.toString());

    // For an HKP/HKPS URL without a port, explicitly add the default port (HTTP: 11371,
    // HTTPS: 443).
    if (hkpFound && url.getPort() == -1) {
      // No port specified => add the correct port for the scheme.
      final int port =
          url.getProtocol().equals("http")
              ? 11371
              : 443;

      // Only a rewritten hkp base without a port gets one: 11371 for http and 443 otherwise. A
      // plain http base without a port uses the URL default. getFile keeps both path and query.
      return new URL(url.getProtocol(), url.getHost(), port, url.getFile());
    } else {
      return url;
    }
  }

  /**
   * Method to create a connection for a given URL and set basic properties onto that.
   *
   * @param url
   *          the url to connect
   * @return a new HTTP connection for the given URL.
   * @throws IOException
   *           thrown in case of any IO error
   */
  private HttpURLConnection createConnection(final URL url) throws IOException {
    log.debug("Creating connection for URL: {}", url);
    // A URL that is not HTTP, for example from a redirect, fails this cast with
    // ClassCastException. That is not an IOException, so AKeyLoader maps it to ERROR.
    final HttpURLConnection connection = (HttpURLConnection) url.openConnection();

    connection.setAllowUserInteraction(false);
    connection.setDoOutput(false);
    // The same value is used for connect and for read, and each redirect hop gets the full timeout
    // again. Zero means no timeout, and a negative value makes these setters throw
    // IllegalArgumentException.
    connection.setConnectTimeout(this.getTimeout());
    connection.setReadTimeout(this.getTimeout());

    return connection;
  }

  @Override
  public EKeySource getKeySource() {
    return EKeySource.KEYSERVER;
  }

  @Override
  protected PgpEncryptionKey getValidityKey(final EKeyValidity validity) {
    return new PgpEncryptionKey(validity, this.getKeySource());
  }

  /**
   * Getter for the key server URL.
   *
   * @return to key server to lookup
   */
  public String getKeyServerUrl() {
    return this.keyServer;
  }

  /**
   * The timeout (in milliseconds) for the connection to the key server.
   *
   * @return the timeout specified
   */
  public int getTimeout() {
    return this.timeout;
  }

  /**
   * Sets the timeout (in milliseconds) for the connection to the key server.
   *
   * @param timeout
   *          the timeout to set
   */
  public void setTimeout(final int timeout) {
    // Not validated. It applies only to connections created after this call.
    this.timeout = timeout;
  }

  /**
   * Indicates, that the search string has to be encoded in UTF-8 charset. Query strings in URL must
   * be properly encoded.
   *
   * @return <code>true</code> if the search string needs to be encoded or <code>false</code> if the
   *         search string is already properly encoded.
   */
  public boolean isEncodeSearchParam() {
    return this.encodeSearchParam;
  }

  /**
   * Sets the flag indicating, that the search string has to be encoded in UTF-8 charset. Query
   * strings in URL must be properly encoded.
   *
   * @param encodeSearchParam
   *          the flag to set.
   */
  public void setEncodeSearchParam(final boolean encodeSearchParam) {
    // Affects only the index lookup; key downloads always send the ID unencoded.
    this.encodeSearchParam = encodeSearchParam;
  }

  @Override
  public ECryptographyType getCryptography() {
    return ECryptographyType.PGP;
  }

  @Override
  public String toString() {
    return "PgpKeyServerLoader [keyServer=" + this.keyServer
        + ", encodeSearchParam=" + this.encodeSearchParam + ", timeout=" + this.timeout + "]";
  }
}
