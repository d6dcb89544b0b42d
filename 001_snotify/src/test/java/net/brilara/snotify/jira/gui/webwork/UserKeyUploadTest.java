package net.brilara.snotify.jira.gui.webwork;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.jira.common.JiraUser;
import net.brilara.snotify.jira.gui.GuiHost;
import net.brilara.snotify.jira.gui.TestKeys;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.jira.JiraHost;
import stubs.jira.StubWeb;

/**
 * J8, J9: a user uploads, is refused, and clears their own S/MIME certificate and PGP key on the
 * edit page (multipart POST to !submitSmime / !submitPgp).
 */
class UserKeyUploadTest {

	private static final String OWN = "admin@example.org";

	private final GuiHost host = new GuiHost();
	private final JiraUser user = new JiraUser(JiraHost.AUTH.getLoggedInUser());

	@TempDir
	Path dir;

	/** Posts the upload (or, with null, the Delete button) to the action; returns its result. */
	private EmailSecurityEditWebworkAction submit(final boolean smime, final byte[] upload, final String expected) throws Exception {
		final Map<String, File> files = new java.util.HashMap<>();
		if (upload != null) {
			files.put("file", Files.write(dir.resolve("upload" + System.nanoTime()), upload).toFile());
		}
		StubWeb.enterMultipart(host.request("POST"), host.response(),
				upload == null ? Map.of("Delete", new String[] {"Delete"}) : Map.of(), files);
		final EmailSecurityEditWebworkAction action = host.create(EmailSecurityEditWebworkAction.class);
		assertEquals(expected, smime ? action.doSubmitSmime() : action.doSubmitPgp());
		return action;
	}

	private EmailSecurityEditWebworkAction page() {
		return host.create(EmailSecurityEditWebworkAction.class);
	}

	@Test
	void ownCertificateIsStoredShownAndCleared() throws Exception {
		final byte[] cert = TestKeys.smime(OWN).cert().getEncoded();

		submit(true, cert, null);
		assertEquals("ViewProfile.jspa", host.response().getRedirectedUrl());
		assertArrayEquals(cert, page().getUserProps().getBytes(EProperty.EMAIL_SMIME_CERT, user));
		assertEquals(EKeySource.USER, page().getUserProps().getEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, EKeySource.class, user));
		final String details = page().getCertDetails();
		assertTrue(details.contains("S/MIME certificate") && details.contains(OWN) && details.contains("Uploaded by the user"), details);

		submit(true, null, null);
		assertNull(page().getUserProps().getBytes(EProperty.EMAIL_SMIME_CERT, user));
		assertEquals("No S/MIME certificate uploaded.", page().getCertDetails());
	}

	@Test
	void certificateOfAnotherAddressOrExpiredOrNotAllowedIsRejected() throws Exception {
		final EmailSecurityEditWebworkAction refused = submit(true, TestKeys.smime("other@example.org").cert().getEncoded(), "input");
		assertEquals("The certificate is issued for other@example.org, not for your address admin@example.org.", refused.getErrorMessage());
		final String page = GuiHost.render(refused, "input");
		assertTrue(page.contains("aui-message-error\">The certificate is issued for") && page.contains("id=\"smime-upload\""), page);

		final long day = 86_400_000L;
		final Date now = new Date();
		assertEquals("The certificate has expired.", submit(true, TestKeys.smime(OWN, new Date(now.getTime() - 9 * day),
				new Date(now.getTime() - day)).cert().getEncoded(), "input").getErrorMessage());

		host.appProps().setBoolean(EProperty.ALLOW_SMIME_CERTIFICATE_OVERWRITE, false);
		assertEquals("Uploading S/MIME certificates is not allowed.",
				submit(true, TestKeys.smime(OWN).cert().getEncoded(), "input").getErrorMessage());
		assertNull(page().getUserProps().getBytes(EProperty.EMAIL_SMIME_CERT, user));
	}

	@Test
	void ownPgpKeyIsStoredShownAndCleared() throws Exception {
		// The user's ring is not the first one of the upload; the whole upload is stored.
		final PGPPublicKeyRing own = TestKeys.pgp(OWN, "pw".toCharArray()).pub();
		final ByteArrayOutputStream upload = new ByteArrayOutputStream();
		TestKeys.pgp("other@example.org", "pw".toCharArray()).pub().encode(upload);
		own.encode(upload);
		long encKeyId = 0;
		for (final PGPPublicKey key : own) {
			encKeyId = key.isMasterKey() ? encKeyId : key.getKeyID();
		}

		submit(false, upload.toByteArray(), null);
		assertArrayEquals(upload.toByteArray(), page().getUserProps().getBytes(EProperty.EMAIL_PGP_KEY, user));
		assertEquals(encKeyId, page().getUserProps().getLong(EProperty.EMAIL_PGP_KEY_ID, user));
		final String details = page().getPgpDetails();
		assertTrue(details.contains("Test &lt;" + OWN + "&gt;") && details.contains("Encryption key ID"), details);

		submit(false, null, null);
		assertNull(page().getUserProps().getBytes(EProperty.EMAIL_PGP_KEY, user));
		assertNull(page().getUserProps().getLong(EProperty.EMAIL_PGP_KEY_ID, user));
		assertEquals("No PGP key uploaded.", page().getPgpDetails());
	}

	@Test
	void pgpKeyOfAnotherAddressIsRejected() throws Exception {
		final String error = submit(false, TestKeys.pgp("other@example.org", "pw".toCharArray()).pub().getEncoded(), "input")
				.getErrorMessage();
		assertTrue(error.startsWith("<p>No usable key was found in the upload.") && error.contains("carry your e-mail address"), error);
		assertNull(page().getUserProps().getBytes(EProperty.EMAIL_PGP_KEY, user));
	}
}
