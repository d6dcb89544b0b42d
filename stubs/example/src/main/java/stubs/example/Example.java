/*
 * The example: it plays the host's part (no host type itself). It starts a local mail server (GreenMail, SMTP and
 * IMAP on 127.0.0.1), fills the Jira and Confluence stand-ins as an admin and users would, and lets the add-on's
 * mailer libraries do the rest. Argument "jira", "confluence" or "gui" runs one part only; none runs all three.
 */
package stubs.example;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Address;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;
import java.util.Set;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.pgp.PgpDecryptionKey;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.mail.decrypt.PgpMailDecryptor;
import net.brilara.cryptography.mail.decrypt.SmimeMailDecryptor;
import net.brilara.cryptography.mail.validate.PgpMailValidator;
import net.brilara.cryptography.mail.validate.SmimeMailValidator;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ASnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.user.IUser;
import net.brilara.snotify.atlassian.mailer.MessageAndAddress;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.Extension;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.GeneralName;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.GeneralNames;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.KeyUsage;
import net.brilara.thirdparty.org.bouncycastle.bcpg.HashAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.bcpg.PublicKeyPacket;
import net.brilara.thirdparty.org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.bcpg.sig.KeyFlags;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPKeyRingGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import net.brilara.thirdparty.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class Example {

  static final char[] PASSWORD = "changeit".toCharArray();
  /** A plain jakarta.mail SMTP client (the recipients' and senders' side, not the add-on). */
  static final String PLAIN_SMTP = "org.eclipse.angus.mail.smtp.SMTPTransport";

  /** An S/MIME key with its self-signed certificate. */
  record Smime(PrivateKey key, X509Certificate cert) {
  }

  /** A PGP key: the secret ring and its public ring. */
  record Pgp(PGPSecretKeyRing secret, PGPPublicKeyRing pub) {
  }

  static Path dir;
  static GreenMail server;

  private Example() {
  }

  public static void main(final String[] args) throws Exception {
    final String host = args.length == 0 ? "all" : args[0];
    if ("gui".equals(host)) { GuiExample.run(); return; }
    dir = Files.createTempDirectory("snotify-example");
    SecurityUtil.getProvider();
    server = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort(),
        new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort() });
    server.start();
    try {
      if (!"confluence".equals(host)) {
        JiraExample.run();
      }
      if (!"jira".equals(host)) {
        ConfluenceExample.run();
      }
      if ("all".equals(host)) { GuiExample.run(); }
    } finally {
      server.stop();
      try (var files = Files.list(dir)) {
        files.forEach(file -> file.toFile().delete());
      }
      Files.delete(dir);
    }
  }

  static void title(final String text) {
    System.out.println();
    System.out.println("=== " + text);
  }

  static int smtpPort() {
    return server.getSmtp().getPort();
  }

  /** Delivers the mailer's result as the add-on's transport would after a passed check: one recipient per copy. */
  static void deliver(final MessageAndAddress[] result) throws Exception {
    try (Transport transport = plainSmtp()) {
      for (final MessageAndAddress entry : result) {
        if (Boolean.parseBoolean(entry.message.getHeader("X-Do-Not-Send", null))) {
          System.out.println("  " + entry.address + ": not delivered (X-Do-Not-Send)");
        } else {
          transport.sendMessage(entry.message, new Address[] { entry.address });
        }
      }
    }
  }

  /** A connected plain SMTP client of the local server. */
  static Transport plainSmtp() throws Exception {
    final Properties props = new Properties();
    props.setProperty("mail.smtp.host", "127.0.0.1");
    props.setProperty("mail.smtp.port", Integer.toString(smtpPort()));
    props.setProperty("mail.smtp.class", PLAIN_SMTP);
    final Transport transport = Session.getInstance(props).getTransport("smtp");
    transport.connect();
    return transport;
  }

  /** Prints what arrived in each recipient's mailbox, opened with the recipient's own key, then empties the mailboxes. */
  static void printArrived(final String sender, final X509Certificate senderCert, final PGPPublicKeyRing senderPgp,
      final Object... recipientsAndKeys) throws Exception {
    for (int i = 0; i < recipientsAndKeys.length; i += 2) {
      final String to = (String) recipientsAndKeys[i];
      for (final MimeMessage msg : server.findReceivedMessages(u -> u.getEmail().equals(to), m -> true).toList()) {
        System.out.println("  to " + to + ": Subject: " + msg.getSubject());
        System.out.println("    Content-Type: " + oneLine(msg.getContentType()));
        final Object key = recipientsAndKeys[i + 1];
        final Session session = Session.getInstance(new Properties());
        if (SmimeMailDecryptor.isMessageEncrypted(msg) && key instanceof Smime own) {
          final JcaX509CertificateHolder holder = new JcaX509CertificateHolder(own.cert());
          new SmimeMailDecryptor(session).decryptMessage(msg, id -> id.match(holder)
              ? new SmimeDecryptionKey(own.key(), own.cert())
              : new SmimeDecryptionKey(EKeyValidity.NOT_FOUND, EKeySource.KEYSTORE));
          final PKIXParameters trust = new PKIXParameters(Set.of(new TrustAnchor(senderCert, null)));
          trust.setRevocationEnabled(false);
          System.out.println("    S/MIME encrypted; decrypted with " + to + "'s key: " + oneLine(msg.getContentType()));
          System.out.println("    signature of " + sender + ": " + new SmimeMailValidator(session, trust).validate(msg));
        } else if (PgpMailDecryptor.isMessageEncrypted(msg) && key instanceof Pgp own) {
          new PgpMailDecryptor(session).decryptMessage(msg, id -> own.secret().getSecretKey(id) == null
              ? new PgpDecryptionKey(EKeyValidity.NOT_FOUND, EKeySource.KEYSTORE) : pgpPrivate(own, id));
          final PgpMailValidator validator = new PgpMailValidator(session);
          validator.setValidationKeyRetriever(id -> new PgpValidationKey(senderPgp.getPublicKey(id)));
          System.out.println("    PGP/MIME encrypted; decrypted with " + to + "'s key: " + oneLine(msg.getContentType()));
          System.out.println("    signature of " + sender + ": " + validator.validate(msg));
        } else {
          System.out.println("    not encrypted" + (msg.isMimeType("multipart/signed") ? ", signed" : ", not signed"));
        }
        System.out.println("    text: " + oneLine(text(msg)));
      }
    }
    server.purgeEmailFromAllMailboxes();
  }

  private static PgpDecryptionKey pgpPrivate(final Pgp own, final long id) {
    try {
      return new PgpDecryptionKey(own.secret().getSecretKey(id).extractPrivateKey(
          new JcePBESecretKeyDecryptorBuilder().setProvider(SecurityUtil.getProvider()).build(PASSWORD)), own.secret());
    } catch (final Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The texts of the text parts (HTML tags dropped); other parts by their content type. */
  static String text(final Part part) throws Exception {
    final Object content = part.getContent();
    if (content instanceof Multipart multi) {
      final StringBuilder all = new StringBuilder();
      for (int i = 0; i < multi.getCount(); i++) {
        all.append(text(multi.getBodyPart(i))).append(" | ");
      }
      return all.toString();
    }
    return content instanceof String s ? s.replaceAll("<[^>]*>", " ") : "[" + oneLine(part.getContentType()) + "]";
  }

  static String oneLine(final String text) {
    final String line = text.replaceAll("\\s+", " ").trim();
    return line.length() > 200 ? line.substring(0, 197) + "..." : line;
  }

  /** An RSA key with a self-signed certificate for the address (e-mail protection, valid for a year). */
  static Smime smime(final String email) throws Exception {
    final KeyPair kp = rsa();
    final X500Name name = new X500Name("CN=" + email + ",E=" + email);
    final long now = System.currentTimeMillis();
    final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
        new Date(now - 86_400_000L), new Date(now + 365L * 86_400_000L), name, kp.getPublic());
    builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
    builder.addExtension(Extension.subjectAlternativeName, false,
        new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
    return new Smime(kp.getPrivate(), new JcaX509CertificateConverter().setProvider(SecurityUtil.getProvider())
        .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()))));
  }

  /** An RSA PGP key (sign master key, encryption sub key) for "Name &lt;email&gt;", protected by the password. */
  static Pgp pgp(final String email) throws Exception {
    final Date now = new Date();
    final PGPSignatureSubpacketGenerator master = new PGPSignatureSubpacketGenerator();
    master.setKeyFlags(false, KeyFlags.CERTIFY_OTHER | KeyFlags.SIGN_DATA);
    master.setPreferredSymmetricAlgorithms(false, new int[] { SymmetricKeyAlgorithmTags.AES_256 });
    final PGPSignatureSubpacketGenerator sub = new PGPSignatureSubpacketGenerator();
    sub.setKeyFlags(false, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
    final PGPKeyRingGenerator gen = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION,
        new JcaPGPKeyPair(PublicKeyPacket.VERSION_4, PublicKeyAlgorithmTags.RSA_GENERAL, rsa(), now),
        "Example <" + email + ">",
        new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1), master.generate(), null,
        new JcaPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256),
        new JcePBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setProvider(SecurityUtil.getProvider())
            .build(PASSWORD));
    gen.addSubKey(new JcaPGPKeyPair(PublicKeyPacket.VERSION_4, PublicKeyAlgorithmTags.RSA_GENERAL, rsa(), now),
        sub.generate(), null);
    return new Pgp(gen.generateSecretKeyRing(), gen.generatePublicKeyRing());
  }

  private static KeyPair rsa() throws Exception {
    final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(2048);
    return gen.generateKeyPair();
  }

  /** The admin's settings both hosts share: the host's own keys (stored to files), signing on, protected subjects. */
  static void adminSettings(final ASnotifyAppProperties app, final String name, final Smime smime, final Pgp pgp)
      throws Exception {
    final String[] own = storeOwnKeys(name, smime, pgp);
    app.setString(EProperty.PRIVATE_SMIME_KEYSTORE_LOCATION, own[0]);
    app.setPassword(EProperty.PRIVATE_SMIME_KEY_PASSWORD, PASSWORD);
    app.setString(EProperty.PRIVATE_PGP_KEYSTORE_LOCATION, own[1]);
    app.setPassword(EProperty.PRIVATE_PGP_KEY_PASSWORD, PASSWORD);
    app.setBoolean(EProperty.SIGNING_ENABLED, true);
    app.setBoolean(EProperty.SUBJECT_PROTECTION, true);
    app.setBoolean(EProperty.SUBJECT_PROTECTION_KEEP_ID, true);
    app.setString(EProperty.TWEAK_SUBJECT_PROTECTION_METHOD, "protected-headers-v1");
  }

  /** The users' uploads in their profiles: one user an S/MIME certificate, the other a PGP key. */
  static void userUploads(final ISnotifyUserProperties users, final IUser<?> smimeUser, final Smime smime,
      final IUser<?> pgpUser, final Pgp pgp) throws Exception {
    users.setBytes(EProperty.EMAIL_SMIME_CERT, smime.cert().getEncoded(), smimeUser);
    users.setLong(EProperty.EMAIL_SMIME_TIME_STAMP, System.currentTimeMillis(), smimeUser);
    users.setEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, EKeySource.USER, smimeUser);
    users.setBytes(EProperty.EMAIL_PGP_KEY, pgp.pub().getEncoded(), pgpUser);
    users.setLong(EProperty.EMAIL_PGP_KEY_ID, new PgpEncryptionKey(pgp.pub(), pgpUser.getEmail()).getKey().getKeyID(), pgpUser);
    users.setLong(EProperty.EMAIL_PGP_TIME_STAMP, System.currentTimeMillis(), pgpUser);
    users.setEnum(EProperty.EMAIL_PGP_KEY_SOURCE, EKeySource.USER, pgpUser);
  }

  /** Writes the host's own keys to files, as an admin would upload them: a PKCS#12 store and a secret key ring. */
  private static String[] storeOwnKeys(final String name, final Smime smime, final Pgp pgp) throws Exception {
    final KeyStore ks = KeyStore.getInstance("PKCS12", SecurityUtil.getProvider());
    ks.load(null, null);
    ks.setKeyEntry(name, smime.key(), PASSWORD, new Certificate[] { smime.cert() });
    final Path p12 = dir.resolve(name + ".p12");
    try (var out = Files.newOutputStream(p12)) {
      ks.store(out, PASSWORD);
    }
    final Path ring = dir.resolve(name + "-secring.gpg");
    Files.write(ring, pgp.secret().getEncoded());
    return new String[] { p12.toString(), ring.toString() };
  }
}
