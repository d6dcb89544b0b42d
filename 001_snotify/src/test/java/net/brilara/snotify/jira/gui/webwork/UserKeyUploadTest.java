/*
 * Runs the user's own key upload on the e-mail security edit page through multipart posts, then
 * checks what is stored in the user properties and what the page shows when rendered again. A
 * successful upload or delete answers with the redirect target ViewProfile.jspa. A refused upload
 * returns the page with an error box and stores nothing. The acting user is the stub host's
 * logged-in user, whose address is OWN, and every stored value is read for that user.
 */
package net.brilara.snotify.jira.gui.webwork;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Date;
import java.util.Map;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.jira.common.JiraUser;
import net.brilara.snotify.jira.gui.GuiHost;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.jira.JiraHost;
import stubs.jira.PluginHost;

/**
 * A user uploads, is refused, and clears their own S/MIME certificate and PGP key on the
 * edit page (multipart POST to !submitSmime / !submitPgp).
 */
class UserKeyUploadTest {

	/**
	 * The address of the stub host's logged-in user; certificates and keys must carry it to be
	 * accepted.
	 */
	private static final String OWN = "admin@example.org";
	private static final String PAGE = "EmailSecurityEdit!input";

	@AutoClose
	private final PluginHost host = GuiHost.start();
	private final ISnotifyUserProperties userProps = host.getComponent(ISnotifyUserProperties.class);
	private final JiraUser user = new JiraUser(JiraHost.AUTH.getLoggedInUser());

	@TempDir
	Path dir;

	/** Posts the upload (or, with null, the Delete button with no file chosen); returns the redirect or the page. */
	private String submit(final boolean smime, final byte[] upload) throws Exception {
		// Each call writes a new file, named with nanoTime, in the temporary folder. A null upload
		// still sends an empty file, which together with the Delete button clears the stored key.
		final Path file = Files.write(dir.resolve("upload" + System.nanoTime()), upload == null ? new byte[0] : upload);
		final String command = smime ? "EmailSecurityEdit!submitSmime" : "EmailSecurityEdit!submitPgp";
		return upload == null ? host.upload(command, Map.of("file", file.toFile()), "Delete", "Delete")
				: host.upload(command, Map.of("file", file.toFile()));
	}

	@Test
	void ownCertificateIsStoredShownAndCleared() throws Exception {
		final byte[] cert = TestKeys.smimeCert(OWN).cert().getEncoded();

		assertEquals("ViewProfile.jspa", submit(true, cert));
		assertArrayEquals(cert, userProps.getBytes(EProperty.EMAIL_SMIME_CERT, user));
		// The key source is set to USER alongside the certificate bytes.
		assertEquals(EKeySource.USER, userProps.getEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, EKeySource.class, user));
		final String page = host.render(PAGE);
		assertTrue(page.contains("S/MIME certificate") && page.contains(OWN) && page.contains("Uploaded by the user"), page);

		// Delete with no file clears the certificate, and the page then says that none is
		// uploaded.
		assertEquals("ViewProfile.jspa", submit(true, null));
		assertNull(userProps.getBytes(EProperty.EMAIL_SMIME_CERT, user));
		assertTrue(host.render(PAGE).contains("No S/MIME certificate uploaded."));
	}

	@Test
	void certificateOfAnotherAddressOrExpiredOrNotAllowedIsRejected() throws Exception {
		final String refused = submit(true, TestKeys.smimeCert("other@example.org").cert().getEncoded());
		// The refusal names both addresses and keeps the upload form on the page.
		assertTrue(refused.contains("aui-message-error\">The certificate is issued for other@example.org, not for your address admin@example.org.")
				&& refused.contains("id=\"smime-upload\""), refused);

		// Expired yesterday (TestKeys' certificates are valid now).
		final KeyPair keys = TestKeys.rsa();
		final X500Name name = new X500Name("CN=" + OWN + ",E=" + OWN);
		// One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
		final long day = 86_400_000L;
		// A certificate for OWN whose issuer and subject are the same name, valid from nine days
		// ago until one day ago.
		final byte[] expired = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(System.currentTimeMillis() - 9 * day),
				new Date(System.currentTimeMillis() - day), name, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(SecurityUtil.getProvider()).build(keys.getPrivate()))
				.getEncoded();
		assertTrue(submit(true, expired).contains("The certificate has expired."));

		// With overwriting disallowed, even a valid certificate for OWN is refused, and after all
		// three refusals nothing is stored.
		host.getComponent(ISnotifyAppProperties.class).setBoolean(EProperty.ALLOW_SMIME_CERTIFICATE_OVERWRITE, false);
		assertTrue(submit(true, TestKeys.smimeCert(OWN).cert().getEncoded()).contains("Uploading S/MIME certificates is not allowed."));
		assertNull(userProps.getBytes(EProperty.EMAIL_SMIME_CERT, user));
	}

	@Test
	void ownPgpKeyIsStoredShownAndCleared() throws Exception {
		// The user's ring is not the first one of the upload; the whole upload is stored.
		final PGPPublicKeyRing own = TestKeys.pgpKeyRing(OWN, "pw".toCharArray()).pub();
		final ByteArrayOutputStream upload = new ByteArrayOutputStream();
		TestKeys.pgpKeyRing("other@example.org", "pw".toCharArray()).pub().encode(upload);
		own.encode(upload);
		long encKeyId = 0;
		// Keeps the ID of the last non-master key of the own ring, or 0 if the ring has only a
		// master key; this is the ID the action must store.
		for (final PGPPublicKey key : own) {
			encKeyId = key.isMasterKey() ? encKeyId : key.getKeyID();
		}

		assertEquals("ViewProfile.jspa", submit(false, upload.toByteArray()));
		// The bytes of both rings are stored exactly as uploaded, not only the ring with the
		// matching address.
		assertArrayEquals(upload.toByteArray(), userProps.getBytes(EProperty.EMAIL_PGP_KEY, user));
		assertEquals(encKeyId, userProps.getLong(EProperty.EMAIL_PGP_KEY_ID, user));
		final String page = host.render(PAGE);
		// The ring's user ID appears HTML-escaped on the page.
		assertTrue(page.contains("Test &lt;" + OWN + "&gt;") && page.contains("Encryption key ID"), page);

		submit(false, null);
		assertNull(userProps.getBytes(EProperty.EMAIL_PGP_KEY, user));
		// Delete clears both the key bytes and the key ID.
		assertNull(userProps.getLong(EProperty.EMAIL_PGP_KEY_ID, user));
		assertTrue(host.render(PAGE).contains("No PGP key uploaded."));
	}

	@Test
	void pgpKeyOfAnotherAddressOrSecretRingIsRejected() throws Exception {
		final String page = submit(false, TestKeys.pgpKeyRing("other@example.org", "pw".toCharArray()).pub().getEncoded());
		// A ring for another address gives no usable key, while a secret ring for OWN is refused
		// with a read error, not an address mismatch.
		assertTrue(page.contains("<p>No usable key was found in the upload.") && page.contains("carry your e-mail address"), page);
		final String secret = submit(false, TestKeys.pgpKeyRing(OWN, "pw".toCharArray()).secret().getEncoded());
		assertTrue(secret.contains("The PGP key could not be read:"), secret);
		assertNull(userProps.getBytes(EProperty.EMAIL_PGP_KEY, user));
	}
}
