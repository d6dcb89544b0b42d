/*
 * Holds the settings for one LDAP server and opens a JNDI directory context with them. Setters
 * fill the fields; connect then turns them into a JNDI environment. That environment holds the URL
 * from getLdapUrl, an optional simple bind, a referral mode and, for SSL with the trust check off,
 * the socket factory class name. Entries the caller passes are merged last. The open context is
 * the only connection state: connect closes any earlier one first, and disconnect clears it. The
 * dn, filter and userNameKey fields are only held for callers and play no part in connecting.
 */
package net.brilara.cryptography.connector;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects to an LDAP server with JNDI. Set host, port and SSL, optionally a login, then
 * {@link #connect()}, use {@link #getContext()} and finally {@link #disconnect()}. One connection
 * at a time.
 */
public class LdapConnector {

  private static final Logger log = LoggerFactory.getLogger(LdapConnector.class);

  private static final String SOCKET_FACTORY = "java.naming.ldap.factory.socket";

  private String host;
  /**
   * -1 means no port is set; getLdapUrl then uses 389 or 636, as it does for any value below 1.
   */
  private int port = -1;
  private boolean ssl;
  private String dn;
  private String filter;
  private String loginUser;
  private char[] loginPassword;
  private String referral;
  private boolean disableTrustCheck;
  private String userNameKey;

  /**
   * Null whenever no connection is open, including after a failed connect, because connect clears
   * it first.
   */
  private DirContext context;

  public LdapConnector() {
  }

  /**
   * Connects with the settings of this connector plus the given environment entries, which win.
   * An open connection is closed first.
   */
  public void connect(final Hashtable<String, String> environment) throws NamingException {
    // Closing first keeps at most one context open, even when the new connection then fails.
    disconnect();
    final Hashtable<String, String> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, getLdapUrl());
    // Without loginUser no authentication entries are set, so the bind is anonymous.
    if (loginUser != null) {
      env.put(Context.SECURITY_AUTHENTICATION, "simple");
      env.put(Context.SECURITY_PRINCIPAL, loginUser);
      env.put(Context.SECURITY_CREDENTIALS, loginPassword == null ? "" : new String(loginPassword));
    }
    if (referral != null) {
      env.put(Context.REFERRAL, referral);
    }
    if (ssl && disableTrustCheck) {
      log.debug("Trust check of the LDAP server certificate is disabled.");
      // JNDI loads this class by name and calls its static getDefault for the factory, so both
      // must stay public.
      env.put(SOCKET_FACTORY, TrustAllSocketFactory.class.getName());
    }
    if (environment != null) {
      // Caller entries go in last and override anything set above, such as PROVIDER_URL.
      env.putAll(environment);
    }
    // Creating the context opens the connection and binds; on a NamingException the field stays
    // null.
    context = new InitialDirContext(env);
  }

  public void connect() throws NamingException {
    connect(new Hashtable<>());
  }

  /**
   * @return the context of the open connection, or <code>null</code>.
   */
  public DirContext getContext() {
    return context;
  }

  /**
   * Closes the connection, if open. Errors are only logged.
   */
  public void disconnect() {
    if (context != null) {
      try {
        context.close();
      } catch (final NamingException e) {
        // Close errors are not rethrown, and the field is cleared regardless, so a later connect
        // is not blocked.
        log.debug("Could not close LDAP connection. Error message: " + e.getMessage(), e);
      }
      context = null;
    }
  }

  /**
   * @return <code>ldap://host:port</code> or <code>ldaps://host:port</code>; without a port, 389
   *         or 636.
   */
  public String getLdapUrl() {
    final int usedPort = port > 0 ? port : ssl ? 636 : 389;
    return (ssl ? "ldaps" : "ldap") + "://" + host + ":" + usedPort;
  }

  /**
   * @return the DN to search users in; empty for the root.
   */
  public String getUserBase() {
    // Null maps to the empty name, which searches from the root.
    return dn == null ? "" : dn;
  }

  public void setHost(final String host) {
    this.host = host;
  }

  /**
   * @param port
   *          the port; -1 (as from {@link java.net.URI#getPort()}) for the default.
   */
  public void setPort(final int port) {
    this.port = port;
  }

  public void setSsl(final boolean ssl) {
    this.ssl = ssl;
  }

  public void setDn(final String dn) {
    this.dn = dn;
  }

  /**
   * @return a complete filter in parentheses AND-ed into user searches, or <code>null</code>.
   */
  public String getFilter() {
    return filter;
  }

  public void setFilter(final String filter) {
    this.filter = filter;
  }

  public void setLoginUser(final String loginUser) {
    this.loginUser = loginUser;
  }

  public void setLoginPassword(final char[] loginPassword) {
    this.loginPassword = loginPassword;
  }

  public void setReferral(final String referral) {
    this.referral = referral;
  }

  public boolean isDisableTrustCheck() {
    return disableTrustCheck;
  }

  /**
   * @param disableTrustCheck
   *          <code>true</code> to accept any server certificate with SSL.
   */
  public void setDisableTrustCheck(final boolean disableTrustCheck) {
    this.disableTrustCheck = disableTrustCheck;
  }

  /**
   * @return the attribute holding the user name, e.g. <code>uid</code>.
   */
  public String getUserNameKey() {
    return userNameKey;
  }

  /**
   * Protected, so only subclasses and classes in this package can set the attribute.
   */
  protected void setUserNameKey(final String userNameKey) {
    this.userNameKey = userNameKey;
  }

  @Override
  public String toString() {
    // The login password is not part of the text.
    return "LdapConnector [url=" + getLdapUrl() + ", dn=" + dn + ", filter=" + filter + ", loginUser=" + loginUser
        + ", referral=" + referral + ", disableTrustCheck=" + disableTrustCheck + "]";
  }

  /**
   * SSL socket factory accepting any server certificate and host name. JNDI gets it by the static
   * {@link #getDefault()}.
   */
  public static class TrustAllSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    public TrustAllSocketFactory() {
      // Builds a TLS context with TrustAllManager, default key managers and default randomness; a
      // GeneralSecurityException is rethrown unchecked because getDefault cannot declare it.
      try {
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[] {new TrustAllManager()}, null);
        delegate = sslContext.getSocketFactory();
      } catch (final GeneralSecurityException e) {
        throw new IllegalStateException(e.getMessage(), e);
      }
    }

    public static SocketFactory getDefault() {
      // Each call returns a new factory, and so builds a new TLS context.
      return new TrustAllSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
      return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
      return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
      // Every socket method passes straight to the delegate factory.
      return delegate.createSocket();
    }

    @Override
    public Socket createSocket(final Socket s, final String h, final int p, final boolean autoClose) throws IOException {
      return delegate.createSocket(s, h, p, autoClose);
    }

    @Override
    public Socket createSocket(final String h, final int p) throws IOException {
      return delegate.createSocket(h, p);
    }

    @Override
    public Socket createSocket(final String h, final int p, final InetAddress la, final int lp) throws IOException {
      return delegate.createSocket(h, p, la, lp);
    }

    @Override
    public Socket createSocket(final InetAddress h, final int p) throws IOException {
      return delegate.createSocket(h, p);
    }

    @Override
    public Socket createSocket(final InetAddress h, final int p, final InetAddress la, final int lp) throws IOException {
      return delegate.createSocket(h, p, la, lp);
    }
  }

  private static class TrustAllManager extends X509ExtendedTrustManager {
    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType, final Socket socket) {
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType, final Socket socket) {
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType, final SSLEngine engine) {
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType, final SSLEngine engine) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }
}
