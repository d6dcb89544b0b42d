/*
 * Looks up an OpenPGP public key by email in an LDAP directory that publishes PGP keys. Each
 * lookup connects through the connector and reads the server's naming contexts. It then finds a
 * cn=PGPServerInfo entry whose pgpBaseKeySpaceDN names the subtree that holds keys, and searches
 * that subtree for entries whose pgpUserId contains the bracketed email. Each pgpKey value is
 * parsed into a PgpEncryptionKey checked against that email, and the best one is returned. The
 * connector is the only shared state and is connected and disconnected around every lookup.
 * Directory failures yield an ERROR key and an empty search a NOT_FOUND key, both with the LDAP
 * source.
 */
package net.brilara.cryptography.key.loader.pgp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.snotify.atlassian.common.Constants;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for loading a PGP public key from the PGP Global Directory (LDAP). The ID is a
 * pair of an optional filter (AND-ed into the search) and the email.
 *
 */
public class PgpGlobalDirectoryLoader extends AKeyLoader<PgpEncryptionKey, Pair<String, String>> {

  /**
   * Logger of this class.
   */
  private static final Logger log = LoggerFactory.getLogger(PgpGlobalDirectoryLoader.class);

  /**
   * Name of the PGP Key DN.
   */
  private static final String PGP_KEY_SERVER_DN = "cn=PGPServerInfo";

  /**
   * Name of PGP baseDn field.
   */
  private static final String PGP_KEY_DN_FIELD = "pgpBaseKeySpaceDN";

  /**
   * Field name of the PGP key in LDAP.
   */
  private static final String PGP_KEY_FIELD = "pgpKey";

  /**
   * Field name of the PGP key email.
   */
  private static final String PGP_USER_ID_FIELD = "pgpUserId";

  /**
   * LDAP Connector.
   */
  private final LdapConnector connector;

  /**
   * Creates a new PGP LDAP loader.
   * 
   * @param connector
   *          the LDAP connector to use.
   * @throws IllegalArgumentException
   *           if connector is not set.
   */
  public PgpGlobalDirectoryLoader(LdapConnector connector) {
    // The field is set before the check, but a null connector still throws, so every built
    // instance has a non-null connector.
    this.connector = connector;
    if (connector == null) {
      throw new IllegalArgumentException("LDAP connector must not be null.");
    }
  }

  @Override
  protected PgpEncryptionKey loadInternalKey(Pair<String, String> id) throws Exception {
    // A null pair is handled like a missing email, so the later id.getLeft() call is never reached
    // with a null id.
    final String email = id == null ? null : id.getRight();
    // A missing email gives an ERROR key instead of an exception, and no connection is opened.
    if (email == null) {
      log.warn("No email given to look up PGP key for in LDAP.");
      return getValidityKey(EKeyValidity.ERROR);
    }
    log.info("Looking up PGP key for email <{}> in LDAP.", email);

    DirContext context = null;
    // The finally block disconnects on success, on NamingException and on any other exception.
    // Exceptions other than NamingException still reach the caller after the disconnect.
    try {
      log.debug("Connecting to LDAP server: {}", connector.getLdapUrl());
      connector.connect(createEnvironment());
      // The context is read only after connect, because every lookup below runs on the open
      // connection.
      context = connector.getContext();

      // Get list of key entries
      List<Attribute> attributes = getKeyAttributes(context, id.getLeft(), email);

      // Get key
      PgpEncryptionKey key = getKey(attributes, email);

      log.info("Key for <{}> in LDAP: {}", email, key);
      // The returned key may still be INVALID or ERROR when entries were found but none was
      // usable. Only exceptions from the directory itself are turned into ERROR by the catch
      // below.
      return key;
    } catch (NamingException e) {
      log.warn("Error retrieving PGP key for email " + email + " in LDAP. Error message: "
          + e.getMessage(), e);
      // A directory without a PGP server info entry also ends up here, because getKeyAttributes
      // reports that case as a NamingException.
      return getValidityKey(EKeyValidity.ERROR);
    } finally {
      log.debug("Disconnecting from LDAP server.");
      connector.disconnect();
    }
  }

  /**
   * Creates the environment as Hashtable.
   * 
   * @return environment as {@link Hashtable}.
   */
  private Hashtable<String, String> createEnvironment() {
    // The table is empty, so connect adds no environment entries of its own.
    return new Hashtable<String, String>();
  }

  /**
   * Retrieve attributes of a key.
   * 
   * @param context
   *          the context.
   * @param userFilter
   *          a filter AND-ed into the search, or <code>null</code>.
   * @param email
   *          the email to search the key for.
   * @return the attribute list.
   * @throws NamingException
   *           if loading or searching fails.
   */
  private List<Attribute> getKeyAttributes(DirContext context, String userFilter, String email) throws NamingException {
    // Get the PGP key DN
    String pgpKeyDn = getPgpKeyDn(context);
    // If no DN was found...
    if (pgpKeyDn == null) {
      // Signal that no key is available
      throw new NamingException("No PGP Base DN found. LDAP does probably not support PGP keys.");
    }
    log.info("DN to search PGP keys in: {}", pgpKeyDn);
    // The search uses subtree scope and no count limit (0). It has a 10000 ms time limit, returns
    // only pgpKey, returns no objects and does not dereference links.
    SearchControls searchControl = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 10000,
        new String[] {PGP_KEY_FIELD}, false, false);

    // The pattern matches any user ID that ends in the email inside angle brackets, whatever text
    // comes before it. For an email x the filter is (pgpUserId=*<x>), so a user ID such as 'Some
    // Name <x>' matches, while a bare x without brackets does not.
    String filter = "(" + PGP_USER_ID_FIELD + "=*<" + escapeFilterValue(email) + ">)";
    if (userFilter != null) {
      // With a user filter F the result is (&F(pgpUserId=*<x>)). F is inserted as given, unlike
      // the email, so it must already be a complete parenthesised filter.
      filter = "(&" + userFilter + filter + ")";
    }
    log.debug("Used filter: {}", filter);

    List<Attribute> keyAttributes = new ArrayList<Attribute>();
    // Every matching entry adds one element, in the order the server returns them.
    NamingEnumeration<SearchResult> results = context.search(pgpKeyDn, filter, searchControl);
    // hasMore can throw a NamingException, for example when the 10 second time limit runs out.
    // That ends the whole lookup as an ERROR key.
    while (results.hasMore()) {
      SearchResult result = results.next();
      log.debug("Found PGP key at: {}", result.getName());
      // Only pgpKey was requested, so each result's attributes hold just that one attribute.
      keyAttributes.add(result.getAttributes().get(PGP_KEY_FIELD));
    }
    log.debug("{} PGP key(s) found", keyAttributes.size());
    return keyAttributes;
  }

  /**
   * Escapes the characters with special meaning in an LDAP search filter value.
   * 
   * @param value
   *          the value to escape.
   * @return the escaped value.
   */
  private static String escapeFilterValue(String value) {
    // Each of the five filter-special characters becomes a backslash plus two hex digits, so
    // "a(b)" becomes "a\28b\29". All other characters, including '<' and '>', pass unchanged.
    StringBuilder escaped = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      switch (c) {
        case '\\':
          escaped.append("\\5c");
          break;
        case '*':
          escaped.append("\\2a");
          break;
        case '(':
          escaped.append("\\28");
          break;
        case ')':
          escaped.append("\\29");
          break;
        case '\0':
          escaped.append("\\00");
          break;
        default:
          escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * Tries to find a key in the supplied list of attributes. The returned key will be the first
   * valid key found. If no valid key is available, the key with the lowest validity ordinal will be
   * returned. If no key is available, a {@link EKeyValidity#NOT_FOUND} key will be returned.
   * 
   * @param attributes
   *          the list of attributes.
   * @return the key.
   * @throws NamingException
   *           if reading a key fails badly (an item probably does not exist).
   * @see #getKey(Attribute, String)
   */
  private PgpEncryptionKey getKey(List<Attribute> attributes, String email) throws NamingException {
    // The first VALID key wins and stops the scan. Otherwise the lowest validity ordinal wins, and
    // on a tie the earlier key stays because the comparison is strict. An empty list gives
    // NOT_FOUND.
    PgpEncryptionKey bestKey = null;
    // Search for a valid key
    for (Attribute attribute : attributes) {
      // Never null: a value that fails to parse comes back as an ERROR placeholder, which still
      // takes part in the ranking below.
      PgpEncryptionKey key = getKey(attribute, email);
      // If a good key is found...
      if (key.getKeyValidity() == EKeyValidity.VALID) {
        bestKey = key;
        break;
      }
      // If the best key is not yet set...
      else if (bestKey == null) {
        bestKey = key;
      }
      // If the new key is "better"...
      else if (key.getKeyValidity().ordinal() < bestKey.getKeyValidity().ordinal()) {
        // Which validity counts as better depends only on the declaration order of EKeyValidity,
        // so reordering that enum changes which key is chosen here.
        bestKey = key;
      }
    }
    // If no key is found...
    if (bestKey == null) {
      // Reached only for an empty list, because every entry yields some key.
      bestKey = getValidityKey(EKeyValidity.NOT_FOUND);
    }
    // Return the key
    return bestKey;
  }

  /**
   * Loads the PGP key from the supplied attribute.
   * 
   * @param attribute
   *          the attribute.
   * @return the found key.
   * @throws NamingException
   *           if reading a key fails badly (an item probably does not exist).
   */
  private PgpEncryptionKey getKey(Attribute attribute, String email) throws NamingException {
    // Only the first value of the attribute is read, and it must be a String. Its UTF-8 bytes are
    // what gets parsed.
    String keyString = (String) attribute.get();
    try {
      // A parse IOException affects only this entry. The caller goes on with the remaining entries
      // and may still find a VALID key.
      PGPPublicKeyRing keyRing =
          PgpUtil.loadPublicKey(new ByteArrayInputStream(keyString.getBytes(Constants.UTF8_CHARSET)));
      // Passing the email makes the key check that its master key matches the address. A ring that
      // does not match becomes INVALID rather than an error.
      PgpEncryptionKey key = new PgpEncryptionKey(keyRing, email);
      // The ring constructor leaves the source UNKNOWN, so the loader sets it to LDAP here.
      key.setKeySource(getKeySource());
      return key;
    } catch (IOException e) {
      log.error("Could not load PGP key. Error message: " + e.getMessage(), e);
      return getValidityKey(EKeyValidity.ERROR);
    }
  }

  /**
   * Gets a list of all base DNs.
   * 
   * @param context
   *          the context.
   * @return the list of base DNs.
   * @throws NamingException
   *           if any JNDI exception occurred.
   */
  private List<String> getBaseDns(DirContext context) throws NamingException {
    // The root entry is read again on every lookup; nothing is cached between calls.
    log.debug("Looking up naming contexts in LDAP.");
    // The empty name addresses the root DSE, whose namingContexts list the server's base DNs.
    Attributes attrs = context.getAttributes("", new String[] {"namingContexts"});
    Attribute attr = attrs.get("namingContexts");
    List<String> baseDns = new ArrayList<String>(attr.size());
    // Each value of namingContexts becomes one base DN, in the order the server lists them, which
    // is also the order getPgpKeyDn tries them.
    for (int i = 0; i < attr.size(); i++) {
      String baseDn = (String) attr.get(i);
      log.trace("Base DN: {}", baseDn);
      baseDns.add(baseDn);
    }
    return baseDns;
  }

  /**
   * Tries to get the PGP Key DN.
   * 
   * @param context
   *          the context to lookup.
   * @return the found PGP key DN, or <code>null</code> if none is available.
   * @throws NamingException
   *           if no context could be created.
   */
  private String getPgpKeyDn(DirContext context) throws NamingException {
    List<String> baseDns = getBaseDns(context);
    log.debug("Looking up PGP server info in LDAP.");
    // If default PGP key DN does not exists...
    String pgpKeyDn = null;
    // If cn=PGPServerInfo is itself a naming context, it is read directly. Otherwise
    // cn=PGPServerInfo,<base> is tried for each base in order. For example, dc=example,dc=com
    // gives cn=PGPServerInfo,dc=example,dc=com.
    if (!baseDns.contains(PGP_KEY_SERVER_DN)) {
      // Iterate all base DNs
      for (String baseDn : baseDns) {
        // Build full PGP key DN
        String keyInfoDn = PGP_KEY_SERVER_DN + "," + baseDn;
        // Get PGP key DN
        try {
          // Only NameNotFoundException is skipped per base. Any other NamingException ends the
          // search and reaches loadInternalKey, which returns ERROR.
          pgpKeyDn = getPgpKeyDn(context, keyInfoDn);
        } catch (NameNotFoundException e) {
          log.debug("Pgp server info not found at: " + keyInfoDn, e);
        }
        // If key is found...
        if (pgpKeyDn != null) {
          // Break the loop
          break;
        }
      }
    }
    // Else, the PGP server info is a base DN itself
    else {
      // Load the PGP key DN
      pgpKeyDn = getPgpKeyDn(context, PGP_KEY_SERVER_DN);
    }
    // Null means no base held the entry, and getKeyAttributes turns that into a NamingException.
    return pgpKeyDn;
  }

  /**
   * Tries to get the PGP Key DN from the supplied DN.
   * 
   * @param context
   *          the context to lookup.
   * @param dn
   *          the DN to lookup PGP key information from.
   * @return the found PGP key DN or <code>null</code>.
   * @throws NamingException
   *           if no context could be created.
   */
  private String getPgpKeyDn(DirContext context, String dn) throws NamingException {
    log.debug("Looking up PGP server info at: {}", dn);
    // Only pgpBaseKeySpaceDN is requested, so no other attributes of the entry are transferred.
    Attributes attrs = context.getAttributes(dn, new String[] {PGP_KEY_DN_FIELD});
    Attribute attr = attrs.get(PGP_KEY_DN_FIELD);
    // The first value of pgpBaseKeySpaceDN is the subtree later searched for key entries.
    return (String) attr.get();
  }

  @Override
  public EKeySource getKeySource() {
    // This source is also stamped onto every parsed key and every placeholder key of this loader.
    return EKeySource.LDAP;
  }

  @Override
  protected PgpEncryptionKey getValidityKey(EKeyValidity validity) {
    // This placeholder key carries only a validity and the LDAP source, with no key material.
    return new PgpEncryptionKey(validity, getKeySource());
  }

  @Override
  public ECryptographyType getCryptography() {
    return ECryptographyType.PGP;
  }

  @Override
  public String toString() {
    return "PgpVksLdapLoader [connector=" + connector + "]";
  }

}
