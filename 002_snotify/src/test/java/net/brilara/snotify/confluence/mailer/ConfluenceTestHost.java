/*
 * Sets up one shared Confluence host for the mailer tests and provides helpers to build, send and
 * open mails. On its first call, reset generates the keys and writes the key files; the dir field
 * guards this. On every call it rebuilds the users, spaces, pages, mail server and key settings.
 * Tests then adjust settings through props(), build a mailer, create mails with mail() and pass
 * them through send() before inspecting them. All state is static and shared by every test in the
 * JVM.
 */
package net.brilara.snotify.confluence.mailer;

import jakarta.mail.BodyPart;
import jakarta.mail.Message.RecipientType;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.enums.EValidationType;
import net.brilara.cryptography.key.pgp.PgpDecryptionKey;
import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.mail.decrypt.PgpMailDecryptor;
import net.brilara.cryptography.mail.decrypt.SmimeMailDecryptor;
import net.brilara.cryptography.mail.validate.PgpMailValidator;
import net.brilara.cryptography.mail.validate.SmimeMailValidator;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ASnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.confluence.mailer.util.PropertiesUtil;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;

import stubs.common.StubSmtpMailServer;
import stubs.confluence.ConfluenceHost;
import stubs.confluence.StubConfluenceUser;

/**
 * One Confluence host (stand-ins) for the test JVM, with keys generated once: the wiki's signing keys
 * (S/MIME key store, PGP secret key ring) and the recipients' public keys (S/MIME certificate store for
 * alice, PGP key ring for bob; carol has none), written to the files the settings name.
 */
final class ConfluenceTestHost {

    static final String BASE_URL = "http://wiki.example";
    static final String WIKI = "wiki@example.org";
    static final String ALICE = "alice@example.org";
    static final String BOB = "bob@example.org";
    static final String CAROL = "carol@example.org";
    /**
     * One password for every generated secret: the PKCS12 entry and file, the BKS file and both
     * PGP secret rings; the settings and openPgp depend on it matching.
     */
    static final char[] PASSWORD = "secret".toCharArray();
    /**
     * Shared by built and parsed messages, the mailer, the decryptors and the validators.
     */
    static final Session SESSION = Session.getInstance(new Properties());

    /**
     * Generated on the first reset and reused for the rest of the run.
     */
    static TestKeys.Smime wikiSmime;
    static TestKeys.Smime alice;
    static TestKeys.Pgp wikiPgp;
    static TestKeys.Pgp bob;
    /**
     * Null until the first reset; reset uses this to tell whether keys and files exist yet.
     */
    private static Path dir;

    private ConfluenceTestHost() {
    }

    /** Installs the stand-ins and makes the keys (once), then resets the host to the default set-up. */
    static synchronized void reset() throws Exception {
        // Together with the method's synchronized, this check keeps concurrent first calls from
        // generating keys twice.
        if (dir == null) {
            ConfluenceHost.install("i18n/confluence-mailer");
            dir = Files.createTempDirectory("confluence-mailer");
            dir.toFile().deleteOnExit();
            wikiSmime = TestKeys.smimeCert(WIKI);
            alice = TestKeys.smimeCert(ALICE);
            wikiPgp = TestKeys.pgpKeyRing(WIKI, PASSWORD);
            bob = TestKeys.pgpKeyRing(BOB, PASSWORD);
            // The wiki's S/MIME signing key is stored under the alias "wiki" with its own
            // certificate as a one-entry chain.
            final KeyStore priv = KeyStore.getInstance("PKCS12", SecurityUtil.getProvider());
            // load(null, null) creates an empty store; a KeyStore has to be loaded before entries
            // can be set.
            priv.load(null, null);
            priv.setKeyEntry("wiki", wikiSmime.key(), PASSWORD, new Certificate[] { wikiSmime.cert() });
            store(priv, "smime-private.p12");
            // The public S/MIME store holds alice's certificate alone, so carol and dave get no
            // certificate from the files.
            final KeyStore pub = KeyStore.getInstance("BKS", SecurityUtil.getProvider());
            pub.load(null, null);
            pub.setCertificateEntry("alice", alice.cert());
            store(pub, "smime-public.bks");
            Files.write(dir.resolve("pgp-private.gpg"), wikiPgp.secret().getEncoded());
            // The public PGP file holds only bob's ring.
            Files.write(dir.resolve("pgp-public.gpg"), new PGPPublicKeyRingCollection(List.of(bob.pub())).getEncoded());
        }
        // Everything from here runs on each call and restores the default set-up after
        // ConfluenceHost.reset.
        ConfluenceHost.reset();
        ConfluenceHost.GLOBAL_SETTINGS.getGlobalSettings().setBaseUrl(BASE_URL);
        // Its last argument, "[Wiki]", is the prefix the protected subject in ConfluenceMailerTest
        // keeps.
        ConfluenceHost.MAIL_SERVERS.setDefaultSMTPMailServer(new StubSmtpMailServer("127.0.0.1", 25, WIKI, "[Wiki]"));
        for (final String name : new String[] { "alice", "bob", "carol" }) {
            ConfluenceHost.USERS.addUser(new StubConfluenceUser(name, name.toUpperCase(), name + "@example.org", 1, null));
        }
        ConfluenceHost.CONTENT.addSpace("DEV", "Development");
        ConfluenceHost.CONTENT.addSpace("OFF", "Off the record");
        // HR is the only space created with a user name; page 43 inside it is found for bob but
        // not for alice in the mailer test.
        ConfluenceHost.CONTENT.addSpace("HR", "Human resources", "bob");
        // Notes exists in OFF (42) and DEV (44), so looking it up by title alone would be
        // ambiguous.
        ConfluenceHost.CONTENT.addPage(42, "Notes", "OFF");
        ConfluenceHost.CONTENT.addPage(43, "Salaries", "HR");
        ConfluenceHost.CONTENT.addPage(44, "Notes", "DEV");

        // The cast holds only if the shared app properties are an ASnotifyAppProperties; otherwise
        // reset fails with a ClassCastException.
        final ASnotifyAppProperties app = (ASnotifyAppProperties) props();
        app.setString(EProperty.SIGNING_ENABLED, "true");
        app.setString(EProperty.PRIVATE_SMIME_KEYSTORE_LOCATION, file("smime-private.p12"));
        app.setPassword(EProperty.PRIVATE_SMIME_KEY_PASSWORD, PASSWORD);
        app.setString(EProperty.PRIVATE_PGP_KEYSTORE_LOCATION, file("pgp-private.gpg"));
        app.setPassword(EProperty.PRIVATE_PGP_KEY_PASSWORD, PASSWORD);
        app.setString(EProperty.PUBLIC_KEYSTORE_SMIME_LOCATION, file("smime-public.bks"));
        // The store types must match the files written above: BKS for the certificate store,
        // KEYRING for the PGP collection.
        app.setString(EProperty.PUBLIC_KEYSTORE_SMIME_TYPE, "BKS");
        app.setString(EProperty.PUBLIC_KEYSTORE_PGP_LOCATION, file("pgp-public.gpg"));
        app.setString(EProperty.PUBLIC_KEYSTORE_PGP_TYPE, "KEYRING");
    }

    private static void store(final KeyStore ks, final String name) throws Exception {
        try (OutputStream out = Files.newOutputStream(dir.resolve(name))) {
            ks.store(out, PASSWORD);
        }
    }

    private static String file(final String name) {
        return dir.resolve(name).toString();
    }

    /** The settings the transport hands to its mailer. */
    static ISnotifyAppProperties props() {
        // The same object the transport hands its mailer, so settings changed here reach every
        // mailer built afterwards.
        return PropertiesUtil.getAppProps();
    }

    /** The mailer as the transport builds it. */
    static ConfluenceMailer mailer() {
        // Builds a new mailer each call from the current app, user and space properties.
        return new ConfluenceMailer(SESSION, PropertiesUtil.getAppProps(), PropertiesUtil.getUserProps(),
                PropertiesUtil.getSpaceProps());
    }

    /** A notification from the wiki to one recipient: HTML body with the given links. */
    static MimeMessage mail(final String to, final String subject, final String... links) throws Exception {
        final MimeMessage msg = new MimeMessage(SESSION);
        msg.setFrom(WIKI);
        msg.setRecipients(RecipientType.TO, to);
        msg.setSubject(subject);
        // Tests look for this marker to tell plain or decrypted mail from a report or ciphertext.
        final StringBuilder html = new StringBuilder("<html><body><p>Secret page content</p>");
        for (final String link : links) {
            // Links are inserted unescaped, so callers pass HTML-escaped URLs.
            html.append("<a href=\"").append(link).append("\">link</a>");
        }
        msg.setText(html.append("</body></html>").toString(), "UTF-8", "html");
        // saveChanges sets headers such as Content-Type and Message-ID before the mailer reads the
        // message.
        msg.saveChanges();
        return msg;
    }

    /** What the mailer makes of the mail for one recipient, after the wire. */
    static MimeMessage send(final ConfluenceMailer mailer, final MimeMessage msg, final String to) throws Exception {
        // With a single recipient, the first entry that getMessages returns is that recipient's
        // message.
        final MimeMessage out = mailer.getMessages(msg, new InternetAddress[] { new InternetAddress(to) })[0].message;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writing and re-parsing drops in-memory state, so checks see only what the serialized
        // message carries.
        out.writeTo(bytes);
        return new MimeMessage(SESSION, new ByteArrayInputStream(bytes.toByteArray()));
    }

    static boolean encrypted(final MimeMessage msg) {
        // Either format counts; call it before openSmime or openPgp, which decrypt the message
        // itself.
        return SmimeMailDecryptor.isMessageEncrypted(msg) || PgpMailDecryptor.isMessageEncrypted(msg);
    }

    /** Decrypts the owner's S/MIME mail and answers the checks its wiki signature passes. */
    static Set<EValidationType> openSmime(final MimeMessage msg, final TestKeys.Smime owner) throws Exception {
        final X509CertificateHolder holder = new JcaX509CertificateHolder(owner.cert());
        // Key lookup answers the owner's key only for the recipient entry matching the owner's
        // certificate, and NOT_FOUND for any other.
        new SmimeMailDecryptor(SESSION).decryptMessage(msg, id -> id.match(holder)
                ? new SmimeDecryptionKey(owner.key(), owner.cert())
                : new SmimeDecryptionKey(EKeyValidity.NOT_FOUND, EKeySource.KEYSTORE));
        // The wiki certificate is the sole trust anchor, so the signature passes only if it chains
        // to it; with revocation checking off, no revocation lists are needed.
        final PKIXParameters params = new PKIXParameters(Set.of(new TrustAnchor(wikiSmime.cert(), null)));
        params.setRevocationEnabled(false);
        return new SmimeMailValidator(SESSION, params).validate(msg);
    }

    /** Decrypts bob's PGP mail and answers the checks its wiki signature passes. */
    static Set<EValidationType> openPgp(final MimeMessage msg) throws Exception {
        final Map<Long, PgpDecryptionKey> keys = new HashMap<>();
        // Every secret key in bob's ring, primary and subkeys, is unlocked with PASSWORD and filed
        // under its key ID, because the mail may be encrypted to any of them.
        for (final PGPSecretKey key : bob.secret()) {
            keys.put(key.getKeyID(), new PgpDecryptionKey(key.extractPrivateKey(
                    new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(PASSWORD)), bob.secret()));
        }
        new PgpMailDecryptor(SESSION).decryptMessage(msg,
                id -> keys.getOrDefault(id, new PgpDecryptionKey(EKeyValidity.NOT_FOUND, EKeySource.KEYSTORE)));
        final PgpMailValidator validator = new PgpMailValidator(SESSION);
        // Signature keys come from the wiki's public ring by the key ID passed in.
        validator.setValidationKeyRetriever(id -> new PgpValidationKey(wikiPgp.pub().getPublicKey(id)));
        return validator.validate(msg);
    }

    /** The text of all text parts. */
    static String text(final Part part) throws Exception {
        // A text part ends the descent; its content is the decoded string.
        if (part.isMimeType("text/*")) {
            return (String) part.getContent();
        }
        final StringBuilder text = new StringBuilder();
        // A multipart adds its parts' text in order, and a nested message is searched as a part;
        // any other content, such as binary data, adds nothing.
        if (part.getContent() instanceof Multipart multipart) {
            for (int i = 0; i < multipart.getCount(); i++) {
                final BodyPart child = multipart.getBodyPart(i);
                text.append(text(child));
            }
        } else if (part.getContent() instanceof Part inner) {
            text.append(text(inner));
        }
        return text.toString();
    }
}
