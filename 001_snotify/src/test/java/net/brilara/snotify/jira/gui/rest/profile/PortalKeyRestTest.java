/*
 * Tests the portal REST resources through which a customer uploads and deletes an S/MIME
 * certificate or PGP key, on a host started for each test. Each call builds the resource through
 * GuiHost and passes it a mock file part, an XSRF token and a request that carries the host
 * session. The token is read from the portal profile panel's context, which is the same token the
 * page gets. Stored data is then read back from the user properties. The status code shows which
 * check refused a call: 403 for a disabled feature or a bad token, 400 for no file, 401 for no
 * login, 409 for a foreign address.
 */
package net.brilara.snotify.jira.gui.rest.profile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.plugins.rest.api.multipart.FilePart;

import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.jira.common.JiraUser;
import net.brilara.snotify.jira.gui.GuiHost;

import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import stubs.jira.JiraHost;
import stubs.jira.PluginHost;

/**
 * A portal customer uploads and deletes their S/MIME certificate and PGP key through the
 * REST resources, with the XSRF token of their session.
 */
class PortalKeyRestTest {

	/**
	 * Address of the logged-in stub user. A certificate or key is stored only if it carries this
	 * address.
	 */
	private static final String OWN = "admin@example.org";

	/**
	 * A new host is built with each test instance and closed after the test, so settings changed
	 * in one test do not reach the next.
	 */
	@AutoClose
	private final PluginHost host = GuiHost.start();
	private final ISnotifyAppProperties props = host.getComponent(ISnotifyAppProperties.class);
	private final ISnotifyUserProperties userProps = host.getComponent(ISnotifyUserProperties.class);
	/**
	 * Wraps the logged-in user; used to read back the stored properties and to give the portal
	 * panel its user.
	 */
	private final JiraUser user = new JiraUser(JiraHost.AUTH.getLoggedInUser());
	/** The portal profile panel hands the session's token to the page's scripts. */
	private final String token = (String) host.panelContext("portal-profile-panel", Map.of("user", user.getActualUser()))
			.get("xsrfToken");
	/**
	 * The resources are handed this request; the session set on it below is the one the token has
	 * to match.
	 */
	private final MockHttpServletRequest request = new MockHttpServletRequest("PUT", "/jira/rest/email-security/1.0/");

	{
		// Without this session no token could match, as the call with a bare request in the first
		// test shows.
		request.setSession(host.getSession());
	}

	/**
	 * Minimal file part with only size and content; each call to getInputStream returns a new
	 * stream over the same bytes.
	 */
	private static FilePart part(final byte[] data) {
		return new FilePart() {
			@Override
			public long getSize() {
				return data.length;
			}

			@Override
			public InputStream getInputStream() {
				return new ByteArrayInputStream(data);
			}
		};
	}

	private Response smime(final byte[] cert, final String atlToken) throws Exception {
		// A null array becomes a null part so the missing-file case can reach the resource.
		return GuiHost.resource(host, PublicSmimeCertUpload.class).upload(cert == null ? null : part(cert), atlToken, request);
	}

	private Response pgp(final byte[] key, final String atlToken) {
		return GuiHost.resource(host, PublicPgpKeyUpload.class).upload(key == null ? null : part(key), atlToken, request);
	}

	@Test
	void callsWithoutLoginTokenPermissionOrFileAreRefused() throws Exception {
		final byte[] cert = TestKeys.smimeCert(OWN).cert().getEncoded();
		// Before the portal overwrite flags are on, uploads and deletes are refused with 403 even
		// with the right token.
		assertEquals(403, smime(cert, token).getStatus());
		assertEquals("Uploading S/MIME certificates is not allowed.", smime(cert, token).getEntity());
		assertEquals(403, GuiHost.resource(host, PublicPgpKeyDelete.class).delete(token, request).getStatus());

		// With both flags on, the feature checks pass, so a missing file and an empty file now
		// give 400.
		props.setBoolean(EProperty.ALLOW_JSD_SMIME_CERTIFICATE_OVERWRITE, true);
		props.setBoolean(EProperty.ALLOW_JSD_PGP_PUBLIC_KEY_OVERWRITE, true);
		assertEquals(400, smime(null, token).getStatus());
		assertEquals(400, pgp(new byte[0], token).getStatus());
		// A null token and a token that is not the session's both give 403 for all four resources;
		// the S/MIME upload also returns a message asking the user to reload the page.
		for (final String wrong : new String[] {null, "other-token"}) {
			final Response refused = smime(cert, wrong);
			assertEquals(403, refused.getStatus());
			assertEquals("The request was rejected. Please reload the page and try again.", refused.getEntity());
			assertEquals(403, pgp(cert, wrong).getStatus());
			assertEquals(403, GuiHost.resource(host, PublicSmimeCertDelete.class).delete(wrong, request).getStatus());
			assertEquals(403, GuiHost.resource(host, PublicPgpKeyDelete.class).delete(wrong, request).getStatus());
		}
		// No session: no token can match.
		assertEquals(403, GuiHost.resource(host, PublicSmimeCertUpload.class).upload(part(cert), token, new MockHttpServletRequest()).getStatus());

		// Logging out turns every call into 401. The final check confirms that none of the refused
		// calls stored a certificate.
		JiraHost.AUTH.setLoggedInUser(null);
		assertEquals(401, smime(cert, token).getStatus());
		assertEquals(401, pgp(cert, token).getStatus());
		assertEquals(401, GuiHost.resource(host, PublicSmimeCertDelete.class).delete(token, request).getStatus());
		assertEquals(401, GuiHost.resource(host, PublicPgpKeyDelete.class).delete(token, request).getStatus());
		assertNull(userProps.getBytes(EProperty.EMAIL_SMIME_CERT, user));
	}

	@Test
	void certificateIsStoredOnlyForTheOwnAddressAndDeleted() throws Exception {
		props.setBoolean(EProperty.ALLOW_JSD_SMIME_CERTIFICATE_OVERWRITE, true);
		// A certificate for another address is a conflict (409) whose message names both
		// addresses. Bytes that do not parse as a certificate give 409 as well.
		final Response other = smime(TestKeys.smimeCert("other@example.org").cert().getEncoded(), token);
		assertEquals(409, other.getStatus());
		assertEquals("The certificate is issued for other@example.org, not for your address admin@example.org.", other.getEntity());
		assertEquals(409, smime("no certificate".getBytes(), token).getStatus());

		final byte[] cert = TestKeys.smimeCert(OWN).cert().getEncoded();
		// The customer's own certificate is stored byte for byte and marked as coming from the
		// user.
		assertEquals(200, smime(cert, token).getStatus());
		assertArrayEquals(cert, userProps.getBytes(EProperty.EMAIL_SMIME_CERT, user));
		assertEquals(EKeySource.USER, userProps.getEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, EKeySource.class, user));

		// Delete removes the certificate together with its time stamp.
		assertEquals(200, GuiHost.resource(host, PublicSmimeCertDelete.class).delete(token, request).getStatus());
		assertNull(userProps.getBytes(EProperty.EMAIL_SMIME_CERT, user));
		assertNull(userProps.getLong(EProperty.EMAIL_SMIME_TIME_STAMP, user));
	}

	@Test
	void pgpKeyIsStoredOnlyForTheOwnAddressAndDeleted() throws Exception {
		// No portal PGP flag is set here; lite mode alone is enough for the PGP upload to be
		// accepted.
		props.setBoolean(EProperty.LITE_MODE, true);
		final Response other = pgp(TestKeys.pgpKeyRing("other@example.org", "pw".toCharArray()).pub().getEncoded(), token);
		assertEquals(409, other.getStatus());
		assertTrue(((String) other.getEntity()).contains("carry your e-mail address"));

		final byte[] key = TestKeys.pgpKeyRing(OWN, "pw".toCharArray()).pub().getEncoded();
		assertEquals(200, pgp(key, token).getStatus());
		assertArrayEquals(key, userProps.getBytes(EProperty.EMAIL_PGP_KEY, user));
		assertEquals(EKeySource.USER, userProps.getEnum(EProperty.EMAIL_PGP_KEY_SOURCE, EKeySource.class, user));

		// Delete removes the key ring together with its stored key id.
		assertEquals(200, GuiHost.resource(host, PublicPgpKeyDelete.class).delete(token, request).getStatus());
		assertNull(userProps.getBytes(EProperty.EMAIL_PGP_KEY, user));
		assertNull(userProps.getLong(EProperty.EMAIL_PGP_KEY_ID, user));
	}
}
