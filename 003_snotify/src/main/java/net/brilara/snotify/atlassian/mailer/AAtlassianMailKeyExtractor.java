package net.brilara.snotify.atlassian.mailer;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brilara.cryptography.mail.visitor.RegexVisitor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AAtlassianMailKeyExtractor {
  private static final Logger log = LoggerFactory.getLogger(AAtlassianMailKeyExtractor.class);

  private final String baseUrl;
  private final Pattern baseUrlPattern;

  /**
   * Creates new instance with appropriate base URL. The key part of JIRA's and Confluence's
   * URLs are added after this base URL.
   *
   * @param baseUrl base URL
   */
  public AAtlassianMailKeyExtractor(final String baseUrl) {
    log.debug("Base URL used: " + baseUrl);

    this.baseUrl = StringUtils.removeEnd(baseUrl, "/");
    // Group 1 captures text that starts with the base URL as given and runs up to '<', a quote or
    // whitespace. The match must begin at the start of the text or after '>', a quote or
    // whitespace.
    baseUrlPattern = Pattern.compile("(?:^|[>\"\\s])(" + baseUrl + "[" + "^<\"\\s]+)");
  }

  /**
   * Searches for JIRA/CONFLUENCE ids in given email.
   *
   * @param msg email
   * @return list of JIRA/CONFLUENCE ids in given email
   * @throws IOException        in case of email parsing errors
   * @throws MessagingException in case of email parsing errors
   */
  public Set<String> getKeys(final MimeMessage msg) throws IOException, MessagingException {
    final RegexVisitor visitor = new RegexVisitor(baseUrlPattern);
    try {
      // Any failure while walking the message parts is rethrown as MessagingException.
      visitor.visit(msg);
    } catch (final Exception e) {
      throw new MessagingException("Could not parse email. Error message: " + e.getMessage(), e);
    }

    // A set, so a link repeated in the text and HTML parts is checked once.
    final Set<URL> urls = new HashSet<>();
    for (final MatchResult result : visitor.getResult()) {
      final URL url = toUrl(result);
      if (url != null) {
        urls.add(url);
      }
    }

    return getKeys(urls);
  }

  /**
   * Searches for JIRA/CONFLUENCE ids in given text.
   *
   * @param text text
   * @return set of JIRA/CONFLUENCE ids in given text
   */
  public Set<String> getKeys(final String text) {
    final Matcher matcher = baseUrlPattern.matcher(text);
    final Set<URL> urls = new HashSet<>();
    while (matcher.find()) {
      final URL url = toUrl(matcher.toMatchResult());
      if (url != null) {
        urls.add(url);
      }
    }

    return getKeys(urls);
  }

  /**
   * Extracts the appropriate key from given URL.
   *
   * @param url URL
   * @return key or <code>null</code> if this is not a key
   */
  protected abstract String getKey(final URL url);

  /**
   * Creates URL from match result, if it is a valid URL. Returns <code>null</code> if
   * match result is not a valid URL.
   *
   * @param result match result
   * @return URL or <code>null</code> if match result is not a valid URL
   */
  private URL toUrl(final MatchResult result) {
    log.trace("Found match in email: {}", result.group());
    // HTML bodies escape '&', so "?a=1&amp;b=2" becomes "?a=1&b=2" before parsing.
    final String url = StringEscapeUtils.unescapeHtml4(result.group(1));
    log.debug("HTML escaped URL: {}", url);
    try {
      return new URL(url);
    } catch (final MalformedURLException e) {
      log.debug("Match " + url + " is not an URL. Error message: " + e.getMessage(), e);
      // A match that is not a valid URL is skipped rather than failing the whole message.
      return null;
    }
  }

  /**
   * Extracts JIRA/CONFLUENCE keys from given list of URLs.
   *
   * @param matches list of URLs
   * @return JIRA/CONFLUENCE keys
   */
  private Set<String> getKeys(final Collection<URL> matches) {
    final Set<String> keys = new HashSet<>();
    log.trace("Checking {} URLs.", matches.size());
    for (final URL match : matches) {
      log.trace("Checking URL: {}", match);
      final String key = getKey(match);
      log.trace("Found key: {}", key);
      // getKey returns null for URLs that carry no key. Duplicate keys collapse in the set.
      if (key != null) {
        keys.add(key);
      }
    }

    log.debug("Found the following keys: {}", keys);
    return keys;
  }

  /**
   * Base URL with any trailing '/' removed.
   */
  public String getBaseUrl() {
    return baseUrl;
  }
}
