/*
 * Looks up a user's S/MIME encryption certificate in an LDAP directory through an LdapConnector
 * and returns it as a SmimeEncryptionKey. loadInternalKey connects with an environment built from
 * binary-transfer settings and caller entries, then searches once for the user. It collects the
 * certificate attributes and hands them to getPublicKey, which chooses between the
 * userSMIMECertificate and userCertificate results. The connector is disconnected afterwards
 * whether the search succeeds or fails. Key source, attribute switches, P7B format,
 * critical-extension handling and environment are set through setters and read on each lookup.
 */
package net.brilara.cryptography.key.loader.smime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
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
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.snotify.atlassian.common.Constants;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSException;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSSignedData;
import net.brilara.thirdparty.org.bouncycastle.util.Store;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches a user's S/MIME certificate from LDAP. It reads userSMIMECertificate (a signed CMS
 * structure), userCertificate (a single encoded certificate), or both. The ID is a pair of the
 * complete, escaped filter finding the user and the email, which picks one of several
 * certificates.
 */
public class SmimeLdapLoader extends AKeyLoader<SmimeEncryptionKey, Pair<String, String>> {

	private static final Logger log = LoggerFactory.getLogger(SmimeLdapLoader.class);

	/**
	 * JNDI environment property naming the attributes whose values are returned as byte arrays
	 * rather than strings.
	 */
	private static final String BINARY_TRANSFER = "java.naming.ldap.attributes.binary";
	private static final String USER_SMIME_CERT = "userSMIMECertificate";
	private static final String USER_CERT = "userCertificate";

	private final LdapConnector connector;

	/**
	 * Defaults to STANDARD_LDAP; the value set here is stamped on every key this loader returns,
	 * error results included.
	 */
	private EKeySource keySource = EKeySource.STANDARD_LDAP;
	private Map<String, ?> environment;
	private boolean ignoreCriticalExtension;
	/**
	 * Both attribute switches start true; with both false the search requests no attributes, and a
	 * lookup for a user who is found ends NOT_FOUND.
	 */
	private boolean searchCert = true;
	private boolean searchSmime = true;
	/**
	 * False means userSMIMECertificate holds a MIME message (p7m) whose body carries the CMS data;
	 * true means the bytes are the CMS data itself.
	 */
	private boolean expectP7b;
	
	public SmimeLdapLoader(final LdapConnector connector) {
		this.connector = connector;
		if (connector == null) {
			throw new IllegalArgumentException("LDAP connector must not be null.");
		}
	}

	@Override
	protected SmimeEncryptionKey loadInternalKey(final Pair<String, String> userId) throws Exception {
		// Checked before connecting, so a missing user filter causes no LDAP round trip.
		if (userId == null || userId.getLeft() == null) {
			log.warn("No user name given to look up S/MIME certificate for in LDAP.");
			return getValidityKey(EKeyValidity.ERROR);
		}

		log.info("Looking up S/MIME certificate for user {} in LDAP.", userId.getLeft());
		// Default outcome when the search gives no attributes object; getPublicKey also falls back
		// to it when userSMIMECertificate is not searched.
		SmimeEncryptionKey key = new SmimeEncryptionKey(EKeyValidity.NOT_FOUND, getKeySource());
		DirContext context = null;
		try {
			log.debug("Connecting to LDAP server: {}", connector.getLdapUrl());
			connector.connect(createEnvironment());
			context = connector.getContext();
			Attributes attributes = getCertAttributes(context, userId);
			if (attributes != null) {
				Attribute userSmimeCertAttr = null;
				Attribute userCertAttr = null;
				NamingEnumeration<String> ids = attributes.getIDs();
				while (ids.hasMoreElements()) {
					String id = ids.nextElement();
					log.trace("Attribute ID: {}", id);
					// Prefix matching also accepts IDs that carry an attribute option, such as
					// userCertificate;binary; if several IDs share a prefix, the last one
					// enumerated wins.
					if (id.startsWith(USER_CERT)) {
						userCertAttr = attributes.get(id);
					} else if (id.startsWith(USER_SMIME_CERT)) {
						userSmimeCertAttr = attributes.get(id);
					}
				}
				key = getPublicKey(userSmimeCertAttr, userCertAttr, key, userId);
			}
		} catch (NamingException e) {
			log.warn("Error retrieving S/MIME certificate for user " + userId.getLeft() + " in LDAP. Error message: "
					+ e.getMessage(), e);
			return getValidityKey(EKeyValidity.ERROR);
		} finally {
			log.debug("Disconnecting from LDAP server.");
			connector.disconnect();
		}
		log.info("S/MIME certificate for user {} in LDAP is: {}", userId.getLeft(), key.getKeyValidity());
		return key;
	}

	private Hashtable<String, String> createEnvironment() {
		Hashtable<String, String> env = new Hashtable<>();
		env.put(BINARY_TRANSFER, USER_CERT);
		env.put(BINARY_TRANSFER, USER_SMIME_CERT);
		if (environment != null) {
			// Caller entries are applied after the defaults, so an entry with the same name
			// replaces them; each value is stored as its String.valueOf text.
			environment.forEach((name, value) -> env.put(name, String.valueOf(value)));
		}
		return env;
	}

	private Attributes getCertAttributes(final DirContext context, final Pair<String, String> userId) throws NamingException {
		// The caller escapes the user filter, so that characters like '*' or '(' match literally
		// instead of widening or breaking the filter.
		String filter = userId.getLeft();
		if (connector.getFilter() != null) {
			filter = "(&" + filter + connector.getFilter() + ")";
		}
		log.debug("Used filter: {}", filter);

		// Subtree search limited to one entry and 10000 ms, returning only the attributes from
		// getFieldParameter and no bound objects.
		SearchControls searchControl = new SearchControls(SearchControls.SUBTREE_SCOPE, 1, 10000, getFieldParameter(), false, false);
		NamingEnumeration<SearchResult> results = context.search(connector.getUserBase(), filter, searchControl);

		// Only the first matching entry is read.
		if (results.hasMore()) {
			SearchResult result = results.next();
			log.debug("Found user information at DN: {}", result.getNameInNamespace());
			return result.getAttributes();
		}
		throw new NamingException("Could not find user " + userId.getLeft() + " in LDAP. Search query: " + connector.getUserBase() + " " + filter);
	}

	private static String escapeFilterValue(final String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\':
					sb.append("\\5c");
					break;
				case '*':
					sb.append("\\2a");
					break;
				case '(':
					sb.append("\\28");
					break;
				case ')':
					sb.append("\\29");
					break;
				case '\0':
					sb.append("\\00");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * userSMIMECertificate is read first when enabled. The userCertificate is read only when that
	 * gave no valid key, and its result replaces it only when its EKeyValidity ordinal is lower. The
	 * enum's declaration order therefore decides which result wins.
	 */
	private SmimeEncryptionKey getPublicKey(final Attribute userSmimeCertAttr, final Attribute userCertAttr,
			final SmimeEncryptionKey defaultKey, final Pair<String, String> userId) throws NamingException {
		SmimeEncryptionKey key = defaultKey;
		// With userSMIMECertificate disabled, the key stays the caller's default (NOT_FOUND from
		// loadInternalKey), so the ordinal comparison below runs against that.
		if (isSearchSmime()) {
			key = getKeyFromUserSmimeCert(userSmimeCertAttr, userId);
		}
		if (isSearchCert() &&
				key.getKeyValidity() != EKeyValidity.VALID) {
			SmimeEncryptionKey otherKey = getKeyFromUserCert(userCertAttr, userId);
			if (otherKey.getKeyValidity().ordinal() < key.getKeyValidity().ordinal()) {
				key = otherKey;				
			}
		}
		return key;
	}

	private String[] getFieldParameter() {
		log.debug("Querying field {}: {}", USER_CERT, isSearchCert());
		log.debug("Querying field {}: {}", USER_SMIME_CERT, isSearchSmime());
		// Only enabled attributes are requested, so a disabled one is never transferred and its
		// Attribute reaches getPublicKey as null.
		if (isSearchCert()) {
			return isSearchSmime() ? new String[] {USER_CERT, USER_SMIME_CERT} : new String[] {USER_CERT};
		}
		return isSearchSmime() ? new String[] {USER_SMIME_CERT} : new String[] {};
	}

	private SmimeEncryptionKey getKeyFromUserSmimeCert(final Attribute attribute, final Pair<String, String> userId) throws NamingException {
		// An absent attribute or an attribute without a value counts as NOT_FOUND rather than
		// ERROR.
		if (attribute == null || attribute.get() == null) {
			log.debug("No data stored in {} attribute.", USER_SMIME_CERT);
			return getValidityKey(EKeyValidity.NOT_FOUND);
		}
		log.debug("Retrieving data from {} attribute.", USER_SMIME_CERT);
		byte[] bytes = asBytes(attribute.get());
		if (bytes == null) {
			log.warn("Wrong data format in {} attribute for user {} in LDAP. Expected String or bytes, but found: {}",
					USER_SMIME_CERT, userId.getLeft(), attribute.get().getClass().getName());
			return getValidityKey(EKeyValidity.ERROR);
		}
		// Assigned on both branches, because the catch returns; the finally block below relies on
		// that to close it.
		InputStream is;
		if (isExpectP7b()) {
			log.debug("Expecting p7b format.");
			is = new ByteArrayInputStream(bytes);
		} else {
			log.debug("Expecting p7m format.");
			try {
				// A null Session is enough for parsing; getInputStream yields the decoded message
				// body, which is then parsed as CMS signed data.
				MimeMessage msg = new MimeMessage((Session) null, new ByteArrayInputStream(bytes));
				is = msg.getInputStream();
			} catch (IOException | MessagingException e) {
				log.warn("Error loading S/MIME certificate for user " + userId.getLeft()
				+ " in LDAP. It appears that the stored content is not a properly formatted MIME message. Error message: "
				+ e.getMessage(), e);
				return getValidityKey(EKeyValidity.ERROR);
			}
		}
		log.debug("Email address to look for: <{}>", userId.getRight());
		JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(SecurityUtil.getProvider());
		try {
			CMSSignedData signature = new CMSSignedData(is);
			Store<X509CertificateHolder> certStore = signature.getCertificates();
			// A null selector matches every certificate in the store.
			Collection<X509CertificateHolder> allHolders = certStore.getMatches(null);
			log.debug("Found {} certificate(s).", allHolders.size());
			// A single certificate is used without checking the email; a bundle whose only
			// certificate is for another address still yields a key carrying the requested email.
			if (allHolders.size() == 1) {
				X509Certificate certificate = converter.getCertificate(allHolders.iterator().next());
				log.trace("Used certificate: {}", certificate);
				return createKey(certificate, userId.getRight());
			}
			// With several certificates, the first one SmimeUtil accepts for the email wins; with
			// several certificates and no email, the result is NOT_FOUND.
			if (userId.getRight() != null) {
				for (Iterator<X509CertificateHolder> iterator = allHolders.iterator(); iterator.hasNext();) {
					X509CertificateHolder holder = iterator.next();
					X509Certificate certificate = converter.getCertificate(holder);
					log.trace("Found certificate: {}", certificate);
					if (SmimeUtil.isCertForEmail(certificate, userId.getRight())) {
						log.debug("Using certificate with serial number: {}", SmimeUtil.getSerialNumber(certificate));
						return createKey(certificate, userId.getRight());
					}
				}
			}
			log.debug("Found no certificate matching email: <{}>", userId.getRight());
			return getValidityKey(EKeyValidity.NOT_FOUND);
		} catch (CMSException | CertificateException e) {
			log.warn("Error loading S/MIME certificate for user " + userId.getLeft()
			+ " in LDAP. It appears that the content is not a properly formatted p7 certificate or certificate chain. Error message: "
			+ e.getMessage(), e);
			return getValidityKey(EKeyValidity.ERROR);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	private SmimeEncryptionKey getKeyFromUserCert(final Attribute attribute, final Pair<String, String> userId) throws NamingException {
		if (attribute == null || attribute.get() == null) {
			log.debug("No data stored in {} attribute.", USER_CERT);
			return getValidityKey(EKeyValidity.NOT_FOUND);
		}
		log.debug("Retrieving data from {} attribute.", USER_CERT);
		byte[] bytes = asBytes(attribute.get());
		if (bytes == null) {
			log.warn("Wrong data format in {} attribute for user {} in LDAP. Expected String or bytes, but found: {}",
					USER_CERT, userId.getLeft(), attribute.get().getClass().getName());
			return getValidityKey(EKeyValidity.ERROR);
		}
		log.info("Found S/MIME certificate for user {} in LDAP.", userId.getLeft());
		try {
			// userCertificate holds one encoded certificate, so no email matching happens here;
			// the email, which may be null, is only stored in the key.
			X509Certificate cert = SmimeUtil.createCertificate(bytes);
			log.trace("Found certificate: {}", cert);
			return createKey(cert, userId.getRight());
		} catch (CertificateException e) {
			log.warn("Error loading S/MIME certificate for user " + userId.getLeft() + " in LDAP. Error message: "
					+ e.getMessage(), e);
			return getValidityKey(EKeyValidity.ERROR);
		}
	}

	private byte[] asBytes(final Object obj) {
		// JNDI returns byte arrays for attributes declared binary and strings otherwise; a string
		// is re-encoded as UTF-8 bytes, and any other type gives null, which both callers report
		// as ERROR.
		if (obj instanceof byte[]) {
			return (byte[]) obj;
		} else if (obj instanceof String) {
			return ((String) obj).getBytes(Constants.UTF8_CHARSET);
		}
		return null;
	}

	/**
	 * Unless critical extensions are ignored, a certificate with a critical extension that is not
	 * supported gives an INVALID key.
	 */
	private SmimeEncryptionKey createKey(final X509Certificate certificate, final String email) {
		if (!ignoreCriticalExtension && certificate.hasUnsupportedCriticalExtension()) {
			log.info("Certificate with serial number {} has an unsupported critical extension.", SmimeUtil.getSerialNumber(certificate));
			return getValidityKey(EKeyValidity.INVALID);
		}
		// The email recorded is the requested one, not an address read from the certificate.
		SmimeEncryptionKey key = new SmimeEncryptionKey(certificate, email);
		key.setKeySource(getKeySource());
		return key;
	}

	@Override
	public EKeySource getKeySource() {
		return keySource;
	}

	/**
	 * Also changes what getValidityKey and createKey stamp, since both read this field.
	 */
	public void setKeySource(EKeySource keySource) {
		this.keySource = keySource;
	}

	@Override
	public ECryptographyType getCryptography() {
		return ECryptographyType.SMIME;
	}

	public LdapConnector getConnector() {
		return connector;
	}

	/**
	 * Read on every connect; null means only the built-in binary-transfer entry is used.
	 */
	public void setEnvironment(Map<String, ?> environment) {
		this.environment = environment;
	}

	public void setIgnoreCriticalExtension(boolean ignoreCriticalExtension) {
		this.ignoreCriticalExtension = ignoreCriticalExtension;
	}

	@Override
	protected SmimeEncryptionKey getValidityKey(EKeyValidity validity) {
		return new SmimeEncryptionKey(validity, getKeySource());
	}

	public boolean isSearchCert() {
		return searchCert;
	}

	public void setSearchCert(boolean searchCert) {
		this.searchCert = searchCert;
	}

	public boolean isSearchSmime() {
		return searchSmime;
	}

	public void setSearchSmime(boolean searchSmime) {
		this.searchSmime = searchSmime;
	}

	public boolean isExpectP7b() {
		return expectP7b;
	}

	public void setExpectP7b(boolean expectP7b) {
		this.expectP7b = expectP7b;
	}

	@Override
	public String toString() {
		return "SmimeLdapLoader [connector=" + connector + ", keySource=" + keySource
				+ ", searchCert=" + searchCert + ", searchSmime=" + searchSmime + ", expectP7b=" + expectP7b + "]";
	}

}
