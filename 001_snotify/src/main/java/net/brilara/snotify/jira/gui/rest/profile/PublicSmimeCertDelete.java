/*
 * REST DELETE endpoint that clears the logged-in user's S/MIME certificate. delete checks login,
 * then the XSRF token against the current session, then the admin permission for S/MIME. Each
 * failed guard returns its own status and translated message. When all pass, deleteSmimeCert
 * resets the certificate properties and answers 200. Any exception is logged with the user and
 * reported as 500 with a generic message.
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

@Path("deleteSmimeCert")
public class PublicSmimeCertDelete extends PublicUserEditing {
  @DELETE
  @UnlicensedSiteAccess
  public Response delete(@QueryParam("atl_token") final String token,
      @Context final HttpServletRequest req) {
    // Lives outside the try block so the catch can include it in the log; it remains null if the
    // failure occurs before the user is resolved.
    JiraUser user = null;

    try {
      // Check login
      if (!getAuthContext().isLoggedInUser()) {
        getLog().info("S/MIME certificate deletion not authorized.");
        return createResponse(Status.UNAUTHORIZED);
      }

      user = new JiraUser(getAuthContext().getLoggedInUser());

      // Check XSRF token
      if (!hasMatchinXsrfToken(token, req.getSession(false))) {
        getLog().warn(
            "XSRF token violation detected when deleting a S/MIME certificate for customer: {}",
            user);
        final String msg = getI18n().getText("jsd-portal-email-security.error.xsrf.message");
        return createResponse(Status.FORBIDDEN, msg);
      }

      // Check if upload is allowed
      if (!isUploadAllowed(ECryptographyType.SMIME)) {
        getLog().info("Deleting of S/MIME certificate is not allowed for user: {}", user);
        final String msg =
            getI18n().getText("jsd-portal-email-security.error.smime.delete.message.adminForbidden");
        return createResponse(Status.FORBIDDEN, msg);
      }

      return deleteSmimeCert(user);
    } catch (Exception e) {
      getLog().error("Error while deleting S/MIME certificate for user " + user
          + ". Error message: " + e.getMessage(), e);
      final String msg = getI18n()
          .getText("jsd-portal-email-security.error.smime.delete.message.generalException");
      return createResponse(Status.INTERNAL_SERVER_ERROR, msg);
    }
  }

  /**
   * Writes null to the three properties the upload endpoint sets: certificate bytes, time stamp
   * and key source. Unlike the PGP case, there is no key id to clear.
   */
  private Response deleteSmimeCert(final IUser<?> user) {
    getLog().info("Clearing S/MIME certificate for user: {}", user.getDisplayName());
    getUserProps().setBytes(EProperty.EMAIL_SMIME_CERT, null, user);
    getUserProps().setLong(EProperty.EMAIL_SMIME_TIME_STAMP, null, user);
    getUserProps().setEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, null, user);
    return createResponse(Status.OK);
  }
}
