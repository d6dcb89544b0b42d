/*
 * REST DELETE endpoint that clears the logged-in user's stored PGP key. delete runs three guards
 * in order: login, the XSRF token checked against the current session, and the admin permission
 * for PGP. Each failed guard returns its own status with a translated message. When all pass,
 * deletePgpKey resets the user's PGP properties and answers 200. Any exception is logged with the
 * user and answered with 500 and a generic message.
 */
package net.brilara.snotify.jira.gui.rest.profile;

import com.atlassian.plugins.rest.api.security.annotation.UnlicensedSiteAccess;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.user.IUser;
import net.brilara.snotify.jira.common.JiraUser;

@Path("deletePgpKey")
public class PublicPgpKeyDelete extends PublicUserEditing {
  @DELETE
  @UnlicensedSiteAccess
  public Response delete(@QueryParam("atl_token") final String token,
      @Context final HttpServletRequest req) {
    // Declared outside the try block so the catch can name the user in its log; it stays null if
    // the failure happens before the user is resolved.
    JiraUser user = null;

    try {
      // Check login
      if (!getAuthContext().isLoggedInUser()) {
        getLog().info("PGP key deletion not authorized.");
        return createResponse(Status.UNAUTHORIZED);
      }

      // Only reached after the login check, so a logged-in user is available here.
      user = new JiraUser(getAuthContext().getLoggedInUser());

      // Check XSRF token
      if (!hasMatchinXsrfToken(token, req.getSession(false))) {
        getLog().warn("XSRF token violation detected when deleting a PGP keys for customer: {}",
            user);
        final String msg = getI18n().getText("jsd-portal-email-security.error.xsrf.message");
        return createResponse(Status.FORBIDDEN, msg);
      }

      // Check if upload is allowed
      if (!isUploadAllowed(ECryptographyType.PGP)) {
        getLog().info("Deleting of PGP keys is not allowed for user: {}", user);
        final String msg =
            getI18n().getText("jsd-portal-email-security.error.pgp.delete.message.adminForbidden");
        return createResponse(Status.FORBIDDEN, msg);
      }

      return deletePgpKey(user);
    } catch (Exception e) {
      getLog().error(
          "Error while deleting PGP key for user " + user + ". Error message: " + e.getMessage(),
          e);
      final String msg =
          getI18n().getText("jsd-portal-email-security.error.pgp.delete.message.generalException");
      return createResponse(Status.INTERNAL_SERVER_ERROR, msg);
    }
  }

  /**
   * Writes null to the four properties the upload endpoint sets: key id, key bytes, time stamp and
   * key source.
   */
  private Response deletePgpKey(final IUser<?> user) {
    getLog().info("Clearing PGP key for user: {}", user.getDisplayName());
    getUserProps().setLong(EProperty.EMAIL_PGP_KEY_ID, null, user);
    getUserProps().setBytes(EProperty.EMAIL_PGP_KEY, null, user);
    getUserProps().setLong(EProperty.EMAIL_PGP_TIME_STAMP, null, user);
    getUserProps().setEnum(EProperty.EMAIL_PGP_KEY_SOURCE, null, user);
    return createResponse(Status.OK);
  }
}
