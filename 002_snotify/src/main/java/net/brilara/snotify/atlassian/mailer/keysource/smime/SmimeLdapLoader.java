/*
 * Reads one user's directory entry over LDAP and turns its userSMIMECertificate and/or
 * userCertificate attribute into a SnotifySmimePublicKey tagged with the LDAP source.
 * loadInternalKey connects through the LdapConnector and builds the entry name from the
 * connector's user name key, the escaped user name and the user base. It asks only for the
 * attributes enabled by searchCert and searchSmime. The S/MIME attribute is parsed first, as CMS
 * signed data that is either raw (p7b) or wrapped in a MIME message (p7m). The plain certificate
 * attribute is parsed only when that did not give a VALID key. The user name must be set before
 * loading, and the optional email picks among several certificates in the S/MIME attribute.
 */
package net.brilara.snotify.atlassian.mailer.keysource.smime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.Rdn;

import net.brilara.snotify.atlassian.common.Constants;
import net.brilara.snotify.atlassian.common.connector.LdapConnector;
import net.brilara.snotify.atlassian.common.enums.EKeySource;
import net.brilara.snotify.atlassian.common.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.key.publicly.SnotifySmimePublicKey;
import net.brilara.snotify.atlassian.common.util.SecurityUtil;
import net.brilara.snotify.atlassian.common.util.SmimeUtil;
import net.brilara.snotify.atlassian.mailer.keysource.AKeyLoader;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSException;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSSignedData;
import net.brilara.thirdparty.org.bouncycastle.util.Store;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads a public key for an S/MIME email address from a LDAP server
 */
public class SmimeLdapLoader extends AKeyLoader<SnotifySmimePublicKey> {

  private static final Logger log = LoggerFactory.getLogger(SmimeLdapLoader.class);

  /**
   * This is the JNDI LDAP environment property that lists attributes to return as byte arrays.
   * Only userSMIMECertificate is named in it here, so userCertificate may arrive as either a
   * String or bytes, which asBytes handles.
   */
  private static final String BINARY_TRANSFER = "java.naming.ldap.attributes.binary";
  private static final String USER_SMIME_CERT = "userSMIMECertificate";
  private static final String USER_CERT = "userCertificate";

  /**
   * This field is final and is checked for null in the constructor. The same connector is
   * connected and disconnected on every load.
   */
  private final LdapConnector connector;

  /**
   * This may be null after construction. loadInternalKey then returns an ERROR key without
   * contacting the server.
   */
  private String userName;

  /**
   * This is optional. It decides which certificate is taken when the S/MIME attribute holds more
   * than one, and it is passed into every key built from a certificate.
   */
  private String email;

  /**
   * This defaults to true, so both attributes are requested unless switched off.
   */
  private boolean searchCert = true;

  private boolean searchSmime = true;

  /**
   * This defaults to false, meaning the S/MIME attribute is expected to hold a MIME message (p7m).
   */
  private boolean expectP7b;

  /**
   * Create a new loader
   * 
   * @param connector a properly configured connector to the LDAP server, must not be null
   */
  public SmimeLdapLoader(final LdapConnector connector) {
    // The user name starts as null and must be supplied through setUserName before loading.
    this(connector, null);
  }

  /**
   * @param connector a properly configured connector to the LDAP server, must not be null
   * @param userName  the key value of the user to look up
   */
  public SmimeLdapLoader(final LdapConnector connector, final String userName) {
    super();
    this.connector = connector;
    this.userName = userName;
    // The connector is stored before the check, so a null connector still throws
    // IllegalArgumentException.
    if (connector == null)
      throw new IllegalArgumentException("LDAP connector must not be null.");
  }

  @Override
  protected SnotifySmimePublicKey loadInternalKey() throws Exception {
    // A missing user name is reported as ERROR rather than NOT_FOUND.
    if (getUserName() == null) {
      log.warn("No user name given to look up S/MIME certificate for in LDAP.");
      return getValidityKey(EKeyValidity.ERROR);
    }
    log.info("Looking up S/MIME certificate for user {} in LDAP.", getUserName());
    Hashtable<String, String> env = new Hashtable<>();
    env.put(BINARY_TRANSFER, USER_SMIME_CERT);
    // Starting from NOT_FOUND means the result stays NOT_FOUND when searchSmime is off and the
    // certificate pass is also skipped or finds nothing better.
    SnotifySmimePublicKey finalKey = new SnotifySmimePublicKey(EKeyValidity.NOT_FOUND, getKeySource());
    DirContext context = null;
    try {
      log.debug("Connecting to LDAP server: {}", connector.getLdapUrl());
      // The binary-transfer setting is passed with the connection. The finally block below
      // disconnects on every exit from this try.
      connector.connect(env);
      context = connector.getContext();
      // The user name is escaped so special characters cannot split the entry name. For example,
      // key "uid", user "a,b" and base "ou=people" give "uid=a\,b,ou=people".
      String attrName = connector.getUserNameKey() + "=" + Rdn.escapeValue(getUserName()) + ","
          + connector.getUserBase();
      log.debug("Used attribute name: {}", attrName);
      // getFieldParameter limits the returned attributes to the enabled searches. With both
      // searches off, the array is empty and no attributes come back.
      Attributes attributes = context.getAttributes(attrName, getFieldParameter());
      Attribute userSmimeCertAttr = null;
      Attribute userCertAttr = null;
      NamingEnumeration<String> ids = attributes.getIDs();
      while (ids.hasMoreElements()) {
        String id = ids.nextElement();
        log.trace("Attribute ID: {}", id);
        // startsWith also matches attribute IDs that carry options such as ";binary". If several
        // IDs match the same prefix, the last one seen wins.
        if (id.startsWith(USER_CERT)) {
          userCertAttr = attributes.get(id);
        } else if (id.startsWith(USER_SMIME_CERT)) {
          userSmimeCertAttr = attributes.get(id);
        }
      }
      if (isSearchSmime()) {
        finalKey = getKeyFromUserSmimeCert(userSmimeCertAttr);
      }
      if (isSearchCert() && finalKey.getKeyValidity() != EKeyValidity.VALID) {
        SnotifySmimePublicKey otherKey = getKeyFromUserCert(userCertAttr);
        // This keeps whichever key's validity is declared earlier in EKeyValidity. On equal
        // ordinals the S/MIME result is kept.
        if (otherKey.getKeyValidity().ordinal() < finalKey.getKeyValidity().ordinal()) {
          finalKey = otherKey;
        }
      }
    } catch (NamingException e) {
      log.warn("Error retrieving S/MIME certificate for user " + getUserName() + " in LDAP. Error message: "
          + e.getMessage(), e);
      // Only NamingException is mapped to ERROR here. Other exceptions propagate, and disconnect
      // still runs.
      return getValidityKey(EKeyValidity.ERROR);
    } finally {
      connector.disconnect();
    }
    log.info("S/MIME certificate for user {} in LDAP is: {}", getUserName(), finalKey.getKeyValidity());
    return finalKey;
  }

  private String[] getFieldParameter() {
    log.debug("Querying field {}: {}", USER_CERT, isSearchCert());
    log.debug("Querying field {}: {}", USER_SMIME_CERT, isSearchSmime());
    if (isSearchCert()) {
      return isSearchSmime() ? new String[] { USER_CERT, USER_SMIME_CERT } : new String[] { USER_CERT };
    } else {
      return isSearchSmime() ? new String[] { USER_SMIME_CERT } : new String[] {};
    }
  }

  /**
   * Only the first value of the attribute, from attribute.get(), is examined. Any further values
   * are ignored.
   */
  private SnotifySmimePublicKey getKeyFromUserSmimeCert(Attribute attribute) throws NamingException {
    if (attribute != null && attribute.get() != null) {
      log.debug("Retrieving data from {} attribute.", USER_SMIME_CERT);
      byte[] bytes = asBytes(attribute.get());
      if (bytes == null) {
        log.warn(
            "Wrong data format in {} attribute for user {} in LDAP. Expected String or bytes, but found: {}",
            USER_SMIME_CERT, getUserName(), attribute.get().getClass().getName());
        return getValidityKey(EKeyValidity.ERROR);
      }
      InputStream is;
      // A p7b payload is fed straight to CMSSignedData. A p7m payload is first parsed as a MIME
      // message without a session, and its decoded body stream is used.
      if (isExpectP7b()) {
        log.debug("Expecting p7b format.");
        is = new ByteArrayInputStream(bytes);
      } else {
        log.debug("Expecting p7m format.");
        try {
          MimeMessage msg = new MimeMessage(null, new ByteArrayInputStream(bytes));
          is = msg.getInputStream();
        } catch (IOException | MessagingException e) {
          log.warn("Error loading S/MIME certificate for user " + getUserName()
              + " in LDAP. It appears that the stored content is not a properly formatted MIME message. Error message: "
              + e.getMessage(), e);
          return getValidityKey(EKeyValidity.ERROR);
        }
      }
      log.debug("Email address to look for: {}", getEmail());
      JcaX509CertificateConverter converter = new JcaX509CertificateConverter()
          .setProvider(SecurityUtil.getProvider());
      try {
        CMSSignedData signature = new CMSSignedData(is);
        Store<X509CertificateHolder> certStore = signature.getCertificates();
        // A null selector returns every certificate in the signed data.
        Collection<X509CertificateHolder> allHolders = certStore.getMatches(null);
        log.debug("Found {} certificate(s).", allHolders.size());
        // A single certificate is used without checking the email, which may be null here. With
        // several certificates, the first one SmimeUtil matches to the email wins. With several
        // certificates and no email, or with none at all, the result falls through to NOT_FOUND.
        if (allHolders.size() == 1) {
          X509Certificate certificate = converter.getCertificate(allHolders.iterator().next());
          log.trace("Used certificate: {}", certificate);
          SnotifySmimePublicKey key = new SnotifySmimePublicKey(certificate, getEmail());
          key.setKeySource(getKeySource());
          return key;
        } else if (getEmail() != null) {
          for (X509CertificateHolder holder : allHolders) {
            X509Certificate certificate = converter.getCertificate(holder);
            log.trace("Found certificate: {}", certificate);
            if (SmimeUtil.isCertForEmail(certificate, getEmail())) {
              log.debug("Using certificate with serial number: {}", SmimeUtil.getSerialNumber(certificate));
              SnotifySmimePublicKey key = new SnotifySmimePublicKey(certificate, getEmail());
              key.setKeySource(getKeySource());
              return key;
            }
          }
        }
        log.debug("Found no certificate matching email: {}", getEmail());
        return getValidityKey(EKeyValidity.NOT_FOUND);
      } catch (CMSException | CertificateException e) {
        log.warn("Error loading S/MIME certificate for user " + getUserName()
            + " in LDAP. It appears that the content is not a properly formatted p7 certificate or certificate chain. Error message: "
            + e.getMessage(), e);
        // A malformed CMS structure or certificate becomes ERROR rather than NOT_FOUND.
        return getValidityKey(EKeyValidity.ERROR);
      } finally {
        try {
          // The stream is closed on every path out of the try, including the returns. A close
          // failure is only logged and does not change the result.
          is.close();
        } catch (IOException e) {
          log.error(e.getMessage(), e);
        }
      }
    } else {
      log.debug("No data stored in {} attribute.", USER_SMIME_CERT);
      return getValidityKey(EKeyValidity.NOT_FOUND);
    }
  }

  /**
   * The first attribute value is treated as a single certificate through
   * SmimeUtil.createCertificate. No email matching is done, although the email is still passed
   * into the key.
   */
  private SnotifySmimePublicKey getKeyFromUserCert(Attribute attribute) throws NamingException {
    if (attribute != null && attribute.get() != null) {
      log.debug("Retrieving data from {} attribute.", USER_CERT);
      byte[] bytes = asBytes(attribute.get());
      if (bytes == null) {
        log.warn(
            "Wrong data format in {} attribute for user {} in LDAP. Expected String or bytes, but found: {}",
            USER_CERT, getUserName(), attribute.get().getClass().getName());
        return getValidityKey(EKeyValidity.ERROR);
      }
      log.info("Found S/MIME certificate for user {} in LDAP.", getUserName());
      try {
        X509Certificate cert = SmimeUtil.createCertificate(bytes);
        log.trace("Found certificate: {}", cert);
        SnotifySmimePublicKey key = new SnotifySmimePublicKey(cert, getEmail());
        key.setKeySource(getKeySource());
        return key;
      } catch (CertificateException e) {
        log.warn("Error loading S/MIME certificate for user " + getUserName() + " in LDAP. Error message: "
            + e.getMessage(), e);
        return getValidityKey(EKeyValidity.ERROR);
      }
    } else {
      log.debug("No data stored in {} attribute.", USER_CERT);
      return getValidityKey(EKeyValidity.NOT_FOUND);
    }
  }

  /**
   * A String value is turned into bytes with Constants.UTF8_CHARSET. Any other type returns null,
   * which both callers report as ERROR.
   */
  private byte[] asBytes(Object obj) {
    if (obj instanceof byte[]) {
      return (byte[]) obj;
    } else if (obj instanceof String) {
      return ((String) obj).getBytes(Constants.UTF8_CHARSET);
    } else {
      return null;
    }
  }

  @Override
  public EKeySource getKeySource() {
    return EKeySource.LDAP;
  }

  @Override
  protected SnotifySmimePublicKey getValidityKey(EKeyValidity validity) {
    return new SnotifySmimePublicKey(validity, getKeySource());
  }

  /**
   * @return the user name to look up the key for
   */
  public String getUserName() {
    return this.userName;
  }

  /**
   * @param userName the user name to look up the key for
   */
  public void setUserName(String userName) {
    // The user name can be changed between loads, and each load reads the current value.
    this.userName = userName;
  }

  /**
   * @return the recipient address of an outgoing email to look up the key for
   */
  public String getEmail() {
    return this.email;
  }

  /**
   * @param email the recipient address of an outgoing email to look up the key for
   */
  public void setEmail(final String email) {
    this.email = email;
  }

  /**
   * @return whether to search for userCertificate attribute
   */
  public boolean isSearchCert() {
    return this.searchCert;
  }

  /**
   * @param searchCert whether to search for userCertificate attribute
   */
  public void setSearchCert(boolean searchCert) {
    // Turning this off drops userCertificate from the LDAP request and skips the fallback pass.
    this.searchCert = searchCert;
  }

  /**
   * @return whether to search for S/MIME userSMIMECertificate attribute
   */
  public boolean isSearchSmime() {
    return this.searchSmime;
  }

  /**
   * @param searchSmime whether to search for S/MIME userSMIMECertificate attribute
   */
  public void setSearchSmime(boolean searchSmime) {
    // Turning this off drops userSMIMECertificate from the request, so only the certificate pass
    // can produce a key.
    this.searchSmime = searchSmime;
  }

  /**
   * @return whether to assume a p7b format (otherwise p7m format will be assumed)
   */
  public boolean isExpectP7b() {
    return expectP7b;
  }

  /**
   * @param expectP7b whether to assume a p7b format (otherwise p7m format will be assumed)
   */
  public void setExpectP7b(final boolean expectP7b) {
    // This only affects how the userSMIMECertificate bytes are unwrapped before CMS parsing.
    this.expectP7b = expectP7b;
  }

  @Override
  public String toString() {
    return "SmimeLdapLoader [connector=" + connector + ", userName=" + userName + ", email=" + email
        + ", searchCert=" + searchCert + ", searchSmime=" + searchSmime + ", expectP7b=" + expectP7b + "]";
  }

}
