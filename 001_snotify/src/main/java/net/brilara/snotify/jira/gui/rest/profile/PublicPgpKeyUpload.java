/*
 * REST PUT endpoint that takes a multipart "pgp_key" file and stores it as the logged-in user's
 * PGP key. upload applies the login, XSRF and PGP permission guards and rejects a missing or empty
 * part with 400. It then calls setPgpKey, which reads the bytes, loads them as public key rings
 * and picks the ring for the user's lowercased email. setPgpKey also requires a usable encryption
 * key in that ring. Properties are written only after both checks pass. Parse failures give 500, a
 * missing ring or key gives 409 with an HTML hint list, and any other exception reaches upload's
 * catch and gives 500.
 */
package net.brilara.snotify.jira.gui.rest.profile;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugins.rest.api.multipart.FilePart;
import com.atlassian.plugins.rest.api.multipart.MultipartFormParam;
import com.atlassian.plugins.rest.api.security.annotation.UnlicensedSiteAccess;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyException;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.user.IUser;
import net.brilara.snotify.jira.common.JiraUser;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

import org.apache.commons.io.IOUtils;

@Path("uploadPgpKey")
public class PublicPgpKeyUpload extends PublicUserEditing {
  @PUT
  @UnlicensedSiteAccess
  @Consumes({
      MediaType.MULTIPART_FORM_DATA
  })
  public Response upload(@MultipartFormParam("pgp_key") final FilePart pgpKeyPart,
      @QueryParam("atl_token") final String token, @Context final HttpServletRequest req) {
    // Kept outside the try block so the catch can log it; it is null when login fails or resolving
    // the user throws.
    JiraUser user = null;

    try {
      // Check login
      if (!getAuthContext().isLoggedInUser()) {
        getLog().info("PGP key upload not authorized.");
        return createResponse(Status.UNAUTHORIZED);
      }

      user = new JiraUser(getAuthContext().getLoggedInUser());

      // Check XSRF token
      if (!hasMatchinXsrfToken(token, req.getSession(false))) {
        getLog().warn("XSRF token violation detected when uploading a PGP key for customer: {}",
            user);
        final String msg = getI18n().getText("jsd-portal-email-security.error.xsrf.message");
        return createResponse(Status.FORBIDDEN, msg);
      }

      // Check if upload is allowed
      if (!isUploadAllowed(ECryptographyType.PGP)) {
        getLog().info("Uploading of PGP key is not allowed for user: {}", user);
        final String msg =
            getI18n().getText("jsd-portal-email-security.error.pgp.upload.message.adminForbidden");
        return createResponse(Status.FORBIDDEN, msg);
      }

      // Check uploaded file
      if (pgpKeyPart == null || pgpKeyPart.getSize() == 0) {
        final String msg =
            getI18n().getText("jsd-portal-email-security.error.pgp.upload.message.noFile");
        return createResponse(Status.BAD_REQUEST, msg);
      }

      return setPgpKey(pgpKeyPart, user);
    } catch (Exception e) {
      getLog().error(
          "Error while uploading PGP key for user " + user + ". Error message: " + e.getMessage(),
          e);
      final String msg =
          getI18n().getText("jsd-portal-email-security.error.pgp.upload.message.generalException");
      return createResponse(Status.INTERNAL_SERVER_ERROR, msg);
    }
  }

  private Response setPgpKey(final FilePart pgpPart, final IUser<?> user) {
    try {
      byte[] key;
      // The whole upload is buffered so the same bytes can be parsed here and stored unchanged
      // later; try-with-resources closes the stream even if reading fails.
      try (InputStream is = pgpPart.getInputStream()) {
        key = IOUtils.toByteArray(is);
      }

      // Validate key
      getLog().debug("Checking PGP key for user: {}", user.getDisplayName());
      final String userEmailAddress = user.getEmail().toLowerCase();
      final PGPPublicKeyRingCollection keyRings =
          PgpUtil.loadPublicKeys(new ByteArrayInputStream(key));
      final PGPPublicKeyRing keyRing = PgpUtil.getKeysForEmail(keyRings, userEmailAddress);

      // A missing ring is turned into a KeyException so it shares the 409 hint response with the
      // missing encryption key case.
      if (keyRing == null) {
        throw new KeyException("Could not find a key ring for email address: " + userEmailAddress);
      }

      // Find valid key from ring
      final PgpEncryptionKey usedKey = new PgpEncryptionKey(keyRing, userEmailAddress);
      final PGPPublicKey encKey = usedKey.getKey();

      if (encKey == null) {
        throw new KeyException("Could not find a valid encryption key.");
      }

      // Set key
      getLog().info("Setting PGP key for user: {}", user.getDisplayName());
      // The full uploaded file is stored, not just the selected key, and the key id records which
      // key in it was chosen.
      getUserProps().setBytes(EProperty.EMAIL_PGP_KEY, key, user);
      getUserProps().setLong(EProperty.EMAIL_PGP_KEY_ID, encKey.getKeyID(), user);
      // The time stamp is the upload time in epoch milliseconds.
      getUserProps().setLong(EProperty.EMAIL_PGP_TIME_STAMP, System.currentTimeMillis(), user);
      getUserProps().setEnum(EProperty.EMAIL_PGP_KEY_SOURCE, EKeySource.USER, user);
      return createResponse(Status.OK);
    } catch (PGPException | IOException e) {
      getLog().info("Key parsing failed. Error message: " + e.getMessage(), e);
      final String msg = getI18n().getText("email-security-edit-webwork.error-pgp.message",
          e.getMessage());
      return createResponse(Status.INTERNAL_SERVER_ERROR, msg);
    } catch (final KeyException e) {
      getLog().info("No valid key found. Error message: " + e.getMessage(), e);

      final I18nHelper i18n = getI18n();
      final StringBuilder builder = new StringBuilder(500);
      builder.append("<p>");
      builder.append(i18n.getText("email-security-edit-webwork.error-keynotfound.message.pre"));
      builder.append("<p><ul>");

      // The list names the reasons a key may be rejected: wrong email, invalid key, not usable for
      // encryption, or revoked.
      builder.append("<li>");
      builder.append(i18n.getText("email-security-edit-webwork.error-keynotfound.message.list.email"));
      builder.append("</li><li>");
      builder.append(i18n.getText("email-security-edit-webwork.error-keynotfound.message.list.valid"));
      builder.append("</li><li>");
      builder.append(i18n.getText("email-security-edit-webwork.error-keynotfound.message.list.encryption"));
      builder.append("</li><li>");
      builder.append(i18n.getText("email-security-edit-webwork.error-keynotfound.message.list.revoked"));
      builder.append("</li>");

      builder.append("</ul><p>");
      builder.append(i18n.getText("email-security-edit-webwork.error-keynotfound.message.post"));
      builder.append("</p>");

      final String msg = builder.toString();
      return createResponse(Status.CONFLICT, msg);
    }
  }
}
