/*
 * The example's GUI part: it plays the host's part (Jira's plugin system, no host type itself). It loads the GUI
 * add-on from its atlassian-plugin.xml with the plugin system stand-in (PluginHost) and its lifecycle, fills the Jira
 * stand-ins as an admin and a user would through the add-on's own screens, and prints an excerpt of each rendered
 * screen. The integrity check, the freeze and lite flags and the licence look-up stay as they are: nothing here sets
 * or passes them. Run alone with the argument "gui".
 */
package stubs.example;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ASnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.jira.common.SnotifyAppProperties;
import net.brilara.thirdparty.org.bouncycastle.bcpg.ArmoredOutputStream;

import stubs.common.StubSmtpMailServer;
import stubs.hkp.HkpKeyServer;
import stubs.jira.JiraHost;
import stubs.jira.PluginHost;
import stubs.jira.StubUser;

final class GuiExample {

  static final String PGP_CACHE = "net.brilara.snotify.jira.cache.pgp.incomingMail";
  static final String SMIME_CACHE = "net.brilara.snotify.jira.cache.smime.incomingMail";
  static final String SENDER = "jira@example.org";
  static final String ALICE = "alice@example.org";
  static final String BOB = "bob@example.org";
  /** What a screen shows: messages, chosen options, filled fields and checked boxes, table cells, key details. */
  private static final Pattern SHOWN = Pattern.compile("<div class=\"aui-message aui-message-(\\w+)\">(.*?)</div>"
      + "|<select id=\"(\\w+)\"(?:(?!</select>).)*?<option value=\"(\\w+)\" selected|<input ([^>]*)>|<td>(\\w+)</td>"
      + "|<dt[^>]*>(.*?)</dt><dd[^>]*>(.*?)</dd>", Pattern.DOTALL);
  private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

  private static Path dir;

  private GuiExample() {
  }

  static void run() throws Exception {
    Example.title("Jira GUI: the host loads the add-on from its atlassian-plugin.xml (plugin system stand-in)");
    JiraHost.install();
    JiraHost.reset();
    JiraHost.I18N.setBundleNames("i18n.mailer", "i18n.gui");
    JiraHost.APP_PROPERTIES.setString("jira.baseurl", "http://127.0.0.1:2990" + PluginHost.CONTEXT_PATH);
    final StubUser admin = JiraHost.USERS.add(new StubUser("admin", "Admin", "admin@example.org"));
    final StubUser alice = JiraHost.USERS.add(new StubUser("alice", "Alice", ALICE));
    JiraHost.AUTH.setLoggedInUser(admin);
    dir = Files.createTempDirectory("snotify-gui-example");
    // Settings as an older version of the add-on (3.0.0) left them; the start hook upgrades them.
    final SnotifyAppProperties stored = new SnotifyAppProperties(JiraHost.APP_PROPERTIES);
    stored.setString(EProperty.GUI_VERSION, "3.0.0");
    stored.setAsString(EProperty.ENCRYPTION_TYPE_PRIORITY, "PGP_PREFERED");
    stored.setString(EProperty.PUBLIC_KEYSTORE_SMIME_LOCATION, "/keys/public.bks");
    final PluginHost host = new PluginHost().start();
    try {
      final ISnotifyAppProperties app = host.getComponent(ISnotifyAppProperties.class);
      System.out.println("  start hook ran: GUI_VERSION=" + app.getString(EProperty.GUI_VERSION) + ", GUI_KEY="
          + app.getString(EProperty.GUI_KEY) + ", MAILER_VERSION=" + app.getString(EProperty.MAILER_VERSION)
          + " (no mail server at start: no probe mail, so the screens say the mailer library is missing)");
      System.out.println("  caches: " + PGP_CACHE + " " + exists(PGP_CACHE) + ", " + SMIME_CACHE + " "
          + exists(SMIME_CACHE));
      System.out.println("  settings upgrade ran from 3.0.0 to " + app.getString(EProperty.GUI_VERSION)
          + ": encryption type PGP_PREFERED -> " + ((ASnotifyAppProperties) app).getAsString(EProperty.ENCRYPTION_TYPE_PRIORITY)
          + ", key store /keys/public.bks gets type " + app.getString(EProperty.PUBLIC_KEYSTORE_SMIME_TYPE));
      System.out.println("  integrity check of this unsigned build: " + SecurityUtil.checkSelfIntegrity()
          + "; licence: " + JiraHost.LICENSES.getLicense().isDefined());
      // The admin sets up the outgoing mail server later; the GUI screens never send through it.
      JiraHost.MAIL.setDefaultSMTPMailServer(new StubSmtpMailServer("127.0.0.1", 2525, SENDER, "[JIRA]"));

      Example.title("Jira GUI: general settings, submitted by the admin, then the input screen");
      host.post("/secure/admin/SnotifyGlobalSettingsAction!submit", "encryptionTypePriority", "SMIME_PREFERRED",
          "encryptionFailure", "REPORT", "signingEnabled", "true", "subjectReplacement", "true",
          "groupName", "plain-mail");
      show(host.render("/secure/admin/SnotifyGlobalSettingsAction!input"));

      Example.title("Jira GUI: tweaks, one added by the admin");
      host.post("/secure/admin/TweakSnotifyAction!add", "key", "skipEncryptionRegex", "value", "^\\[internal\\]");
      show(host.render("/secure/admin/TweakSnotifyAction!input"));

      Example.title("Jira GUI: public key sources, verified for " + ALICE
          + " (BKS key store file, HKP key server)");
      final Example.Smime aliceSmime = Example.smime(ALICE);
      final Example.Pgp alicePgp = Example.pgp(ALICE);
      final KeyStore bks = KeyStore.getInstance("BKS", SecurityUtil.getProvider());
      bks.load(null, null);
      bks.setCertificateEntry("alice", aliceSmime.cert());
      final Path bksFile = dir.resolve("public.bks");
      try (var out = Files.newOutputStream(bksFile)) {
        bks.store(out, Example.PASSWORD);
      }
      try (HkpKeyServer keyServer = new HkpKeyServer()) {
        final ByteArrayOutputStream armored = new ByteArrayOutputStream();
        try (ArmoredOutputStream out = new ArmoredOutputStream(armored)) {
          alicePgp.pub().encode(out);
        }
        keyServer.addKey(Long.toHexString(alicePgp.pub().getPublicKey().getKeyID()), System.currentTimeMillis() / 1000,
            0, "", armored.toString(), "Example <" + ALICE + ">");
        show(host.post("/secure/admin/SnotifyKeystoreSettingsAction!submit", "smimePublicKeystoreLocation",
            bksFile.toString(), "smimePublicKeystoreType", "BKS", "pgpPublicKeyserverLocation",
            "hkp://127.0.0.1:" + keyServer.getPort(), "allowPublicSmimeCertOverwrite", "true",
            "allowPublicPgpKeyOverwrite", "true", "activeTab", "SMIME", "verificationEmail", ALICE,
            "Verify settings", "Verify settings"));
      }

      Example.title("Jira GUI: private keys, checked for the mail server's sender " + SENDER);
      final Example.Smime jira = Example.smime(SENDER);
      final KeyStore p12 = KeyStore.getInstance("PKCS12", SecurityUtil.getProvider());
      p12.load(null, null);
      p12.setKeyEntry("jira", jira.key(), Example.PASSWORD, new Certificate[] { jira.cert() });
      final Path p12File = dir.resolve("private.p12");
      try (var out = Files.newOutputStream(p12File)) {
        p12.store(out, Example.PASSWORD);
      }
      final Path secring = Files.write(dir.resolve("secring.gpg"), Example.pgp(SENDER).secret().getEncoded());
      show(host.post("/secure/admin/SnotifyPrivateKeystoreSettingsAction!submit", "smimePrivateKeystoreLocation",
          p12File.toString(), "smimePrivateKeystorePassword", new String(Example.PASSWORD),
          "pgpPrivateKeystoreLocation", secring.toString(), "pgpPrivateKeyPassword", new String(Example.PASSWORD),
          "activeTab", "SMIME", "Verify settings", "Verify settings"));

      Example.title("Jira GUI: alice uploads her certificate and PGP key on her profile's edit screen");
      JiraHost.AUTH.setLoggedInUser(alice);
      final File cert = Files.write(dir.resolve("alice.cer"), aliceSmime.cert().getEncoded()).toFile();
      final File key = Files.write(dir.resolve("alice.gpg"), alicePgp.pub().getEncoded()).toFile();
      System.out.println("  certificate upload answers: redirect to "
          + host.upload("EmailSecurityEdit!submitSmime", Map.of("file", cert)));
      System.out.println("  PGP key upload answers: redirect to "
          + host.upload("EmailSecurityEdit!submitPgp", Map.of("file", key)));
      show(host.render("EmailSecurityEdit!input"));
      final String panel = host.renderPanel("profile-panel", Map.of("profileUser", alice, "currentUser", alice));
      System.out.println("  her profile's panel (ViewProfile): " + (panel.split("<dt").length - 1)
          + " detail rows, Edit link "
          + (panel.contains("EmailSecurityEdit!input.jspa") ? "shown" : "not shown"));
      JiraHost.AUTH.setLoggedInUser(admin);
    } finally {
      Example.title("Jira GUI: the host stops the add-on");
      JiraHost.CACHES.getCache(PGP_CACHE).put(BOB, "a key of an incoming mail");
      host.stop();
      System.out.println("  @PreDestroy ran: cache entry for " + BOB + " after stop: "
          + JiraHost.CACHES.getCache(PGP_CACHE).get(BOB));
      try (var files = Files.list(dir)) {
        files.forEach(file -> file.toFile().delete());
      }
      Files.delete(dir);
    }
  }

  private static String exists(final String cache) {
    return JiraHost.CACHES.getManagedCache(cache) != null ? "exists" : "missing";
  }

  /** Prints what the screen shows, one item a line: messages, field = value, table cells, key details. */
  private static void show(final String html) {
    final Matcher m = SHOWN.matcher(html);
    while (m.find()) {
      String line = null;
      if (m.group(1) != null) {
        line = "[" + m.group(1) + "] " + text(m.group(2));
      } else if (m.group(3) != null) {
        line = m.group(3) + " = " + m.group(4);
      } else if (m.group(5) != null) {
        final Map<String, String> input = new HashMap<>();
        final Matcher a = ATTRIBUTE.matcher(m.group(5));
        while (a.find()) {
          input.put(a.group(1), a.group(2));
        }
        final String type = input.get("type");
        final String value = input.getOrDefault("value", "");
        if (("text".equals(type) || "password".equals(type)) && !value.isEmpty()) {
          line = input.get("name") + " = " + ("password".equals(type) ? "(" + value.length() + " characters)" : value);
        } else if (input.containsKey("checked")) {
          line = input.get("name") + " = " + value + " (checked)";
        }
      } else if (m.group(6) != null) {
        line = "row: " + m.group(6);
      } else {
        line = text(m.group(7)) + " " + text(m.group(8));
      }
      if (line != null) {
        System.out.println("    " + Example.oneLine(line.replace(dir.toString(), "<dir>")));
      }
    }
  }

  private static String text(final String html) {
    return html.replaceAll("<[^>]*>", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
        .replaceAll("\\s+", " ").trim();
  }
}
