/*
 * REST PUT endpoint that takes a multipart "smime_certificate" file and stores it as the logged-in
 * user's S/MIME certificate. upload applies the login, XSRF and S/MIME permission guards and
 * rejects a missing or empty part with 400. It then calls setSmimeCert, which reads the bytes and
 * parses them as an X.509 certificate. setSmimeCert requires the certificate to be currently
 * valid, to contain the user's email and to allow encryption. Every rejection inside setSmimeCert
 * answers 409. The raw bytes, upload time and a USER source are saved only after all checks pass.
 */
package net.brilara.snotify.jira.gui.rest.profile;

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
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.user.IUser;
import net.brilara.snotify.jira.common.JiraUser;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

@Path("uploadSmimeCert")
public class PublicSmimeCertUpload extends PublicUserEditing {
  @PUT
  @UnlicensedSiteAccess
  @Consumes({
      MediaType.MULTIPART_FORM_DATA
  })
  public Response upload(@MultipartFormParam("smime_certificate") final FilePart smimeCertPart,
      @QueryParam("atl_token") final String token, @Context final HttpServletRequest req)
      throws IOException {
    // Declared before the try block so the catch can log it; null when the failure precedes
    // resolving the user.
    JiraUser user = null;

    try {
      // Check login
      if (!getAuthContext().isLoggedInUser()) {
        getLog().info("S/MIME certificate upload not authorized.");
        return createResponse(Status.UNAUTHORIZED);
      }

      user = new JiraUser(getAuthContext().getLoggedInUser());

      // Check XSRF token
      if (!hasMatchinXsrfToken(token, req.getSession(false))) {
        getLog().warn(
            "XSRF token violation detected when uploading a S/MIME certificate for customer: {}",
            user);
        final String msg = getI18n().getText("jsd-portal-email-security.error.xsrf.message");
        return createResponse(Status.FORBIDDEN, msg);
      }

      // Check if upload is allowed
      if (!isUploadAllowed(ECryptographyType.SMIME)) {
        getLog().info("Uploading of S/MIME certificate is not allowed for user: {}", user);
        final String msg =
            getI18n().getText("jsd-portal-email-security.error.smime.upload.message.adminForbidden");
        return createResponse(Status.FORBIDDEN, msg);
      }

      // Check uploaded file
      if (smimeCertPart == null || smimeCertPart.getSize() == 0) {
        final String msg =
            getI18n().getText("jsd-portal-email-security.error.smime.upload.message.noFile");
        return createResponse(Status.BAD_REQUEST, msg);
      }

      return setSmimeCert(smimeCertPart, user);
    } catch (Exception e) {
      getLog().error("Error while uploading S/MIME certificate for user " + user
          + ". Error message: " + e.getMessage(), e);
      final String msg = getI18n()
          .getText("jsd-portal-email-security.error.smime.upload.message.generalException");
      return createResponse(Status.INTERNAL_SERVER_ERROR, msg);
    }
  }

  /**
   * Unlike the PGP upload, a failed read here answers 409 rather than 500, and every certificate
   * problem below also answers 409.
   */
  private Response setSmimeCert(final FilePart smimePart, final IUser<?> user) {
    // Read certificate
    getLog().debug("Reading certificate data for user: " + user.getDisplayName());
    byte[] cert;

    // Buffers the whole upload so the same bytes can be parsed and then stored unchanged;
    // try-with-resources closes the stream on both paths.
    try (InputStream is = smimePart.getInputStream()) {
      cert = IOUtils.toByteArray(is);
    } catch (final IOException e) {
      getLog().info("Reading of user input failed.", e);
      final String msg =
          getI18n().getText("email-security-edit-webwork.error-smime.message", e.getMessage());
      return createResponse(Status.CONFLICT, msg);
    }

    // Check certificate
    getLog().debug("Checking certificate for user: " + user.getDisplayName());

    try {
      // The standard X.509 factory accepts a DER certificate or a Base64 one wrapped in BEGIN/END
      // CERTIFICATE lines and returns the first certificate in the stream.
      final CertificateFactory fact = CertificateFactory.getInstance("X.509");
      final X509Certificate certificate =
          (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(cert));
      // Checks the certificate against the current time. It throws the expired or not-yet-valid
      // exceptions, each caught below with its own message.
      certificate.checkValidity();

      if (!SmimeUtil.isCertForEmail(certificate, user.getEmail())) {
        final String[] emails = SmimeUtil.getEmails(certificate);
        getLog().info("Email address {} not found in certificate. Email addresses found for subject: {}",
            user.getEmail(), StringUtils.join(emails, ", "));
        final String msg = getI18n().getText("email-security-edit-webwork.error-email.message",
            StringUtils.join(emails, ", "), user.getEmail());
        return createResponse(Status.CONFLICT, msg);
      }

      // A certificate for the right address is still refused unless it permits encryption.
      if (!SmimeUtil.isCertForPurpose(certificate, EKeyPurpose.ENCRYPTION)) {
        getLog().info("Certificate is not useable for encryption.");
        final String msg = getI18n().getText("email-security-edit-webwork.error-encryption.message");
        return createResponse(Status.CONFLICT, msg);
      }
    } catch (final CertificateExpiredException e) {
      getLog().info("Certificate expired.", e);
      final String msg = getI18n().getText("email-security-edit-webwork.error-expired.message");
      return createResponse(Status.CONFLICT, msg);
    } catch (final CertificateNotYetValidException e) {
      getLog().info("Certificate not yet valid.", e);
      final String msg = getI18n().getText("email-security-edit-webwork.error-notyetvalid.message");
      return createResponse(Status.CONFLICT, msg);
    } catch (final CertificateException e) {
      getLog().info("Certificate parsing failed.", e);
      final String msg =
          getI18n().getText("email-security-edit-webwork.error-smime.message", e.getMessage());
      return createResponse(Status.CONFLICT, msg);
    }

    // Reached only after all checks pass; the stored bytes are the upload exactly as received.
    getLog().info("Setting S/MIME certificate for user: {}", user.getDisplayName());
    getUserProps().setBytes(EProperty.EMAIL_SMIME_CERT, cert, user);
    getUserProps().setLong(EProperty.EMAIL_SMIME_TIME_STAMP, System.currentTimeMillis(), user);
    getUserProps().setEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, EKeySource.USER, user);
    return createResponse(Status.OK);
  }
}
