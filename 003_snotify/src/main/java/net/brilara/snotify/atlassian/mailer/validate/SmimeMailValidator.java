package net.brilara.snotify.atlassian.mailer.validate;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

import net.brilara.snotify.atlassian.common.enums.EKeyPurpose;
import net.brilara.snotify.atlassian.common.enums.EKeySource;
import net.brilara.snotify.atlassian.common.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.enums.EValidationType;
import net.brilara.snotify.atlassian.common.security.key.publicly.SnotifySmimePublicKey;
import net.brilara.snotify.atlassian.common.util.SecurityUtil;
import net.brilara.snotify.atlassian.common.util.SmimeUtil;
import net.brilara.snotify.atlassian.mailer.visitor.BaseMessageVisitor;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1InputStream;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1Primitive;
import net.brilara.thirdparty.org.bouncycastle.asn1.cms.ContentInfo;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cms.SignerInformation;
import net.brilara.thirdparty.org.bouncycastle.cms.SignerInformationVerifier;
import net.brilara.thirdparty.org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import net.brilara.thirdparty.org.bouncycastle.i18n.ErrorBundle;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMESigned;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.validator.SignedMailValidator;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.validator.SignedMailValidatorException;
import net.brilara.thirdparty.org.bouncycastle.util.Store;
import net.brilara.thirdparty.org.bouncycastle.x509.PKIXCertPathReviewer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * S/MIME implementation of {@link AMailValidator}.
 */
public class SmimeMailValidator extends AMailValidator<SnotifySmimePublicKey> {

	private static final Logger log = LoggerFactory.getLogger(SmimeMailValidator.class);

	/**
	 * Check if the message is a signed MIME message. Can be either transparent or
	 * opaque signing.
	 * 
	 * @param msg the message to check
	 * @return <code>true</code> if the message is signed, <code>false</code>
	 *         otherwise
	 */
	public static final boolean isMessageSigned(Message msg) {
		if (!(msg instanceof MimeMessage)) {
			log.debug("Message is not a MIME message, so can't be S/MIME signed. Encountered message class: {}",
					msg.getClass());
			return false;
		}
		MimePart mime = (MimePart) msg;
		return isMessageTransparentSigned(mime) || isMessageOpaqueSigned(mime);
	}

	/**
	 * Check if the message is opaque signed.
	 * 
	 * @param msg the message to check
	 * @return <code>true</code> if the message is opaque signed, <code>false</code>
	 *         otherwise
	 */
	public static final boolean isMessageOpaqueSigned(Message msg) {
		if (!(msg instanceof MimeMessage)) {
			log.debug("Message is not a MIME message, so can't be S/MIME signed. Encountered message class: {}",
					msg.getClass());
			return false;
		}
		MimePart mime = (MimePart) msg;
		return isMessageOpaqueSigned(mime);
	}

	/**
	 * Check if the message is transparent signed.
	 * 
	 * @param msg the message to check
	 * @return <code>true</code> if the message is transparent signed,
	 *         <code>false</code> otherwise
	 */
	public static final boolean isMessageTransparentSigned(Message msg) {
		if (!(msg instanceof MimeMessage)) {
			log.debug("Message is not a MIME message, so can't be S/MIME signed. Encountered message class: {}",
					msg.getClass());
			return false;
		}
		MimePart mime = (MimePart) msg;
		return isMessageTransparentSigned(mime);
	}

	private static final boolean isMessageOpaqueSigned(MimePart part) {
		try {
			ContentType contentType = new ContentType(part.getContentType());
			if (contentType.match("application/pkcs7-mime")
					|| contentType.match("application/x-pkcs7-mime")) {
				String type = contentType.getParameter("smime-type");
				if (type != null) {
					// When present, the smime-type parameter alone decides, and the body is never
					// parsed.
					return "signed-data".equalsIgnoreCase(type);
				} else {
					// No smime-type parameter: inspect the content type of the ASN.1 content
					return checkAsn1Type(part);
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			// Every exception, including ASN.1 parse failures, is logged and treated as not
			// signed.
			LoggerFactory.getLogger(SmimeMailValidator.class).error(e.getMessage(), e);
			return false;
		}
	}

	private static final boolean checkAsn1Type(MimePart part) throws IOException, MessagingException {
		try (ASN1InputStream is = new ASN1InputStream(part.getInputStream())) {
			ASN1Primitive content = is.readObject();
			ContentInfo contentInfo = ContentInfo.getInstance(content);
			// Only this exact content-type OID of the ContentInfo counts as signed. Content that
			// does not parse as ContentInfo makes getInstance throw, and the caller then reports
			// false.
			return contentInfo != null && "1.2.840.113549.1.7.2".equals(contentInfo.getContentType().toString());
		}
	}

	private static final boolean isMessageTransparentSigned(MimePart part) {
		try {
			ContentType contentType = new ContentType(part.getContentType());
			if (contentType.match("multipart/signed")) {
				String protocol = contentType.getParameter("protocol");
				// The protocol match is exact and case-sensitive, unlike the smime-type check.
				return protocol != null && (protocol.equals("application/pkcs7-signature")
						|| protocol.equals("application/x-pkcs7-signature"));
			}
			return false;
		} catch (MessagingException e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	private abstract static class Visitor extends BaseMessageVisitor {

		@Override
		public void visit(MimePart msg) throws Exception {
			super.visit(msg);
			ContentType type = new ContentType(msg.getContentType());
			log.trace("MIME type: {}", type);
			// Just handle the signed part
			// MimeMessage extends MimePart -> just handle MimePart
			if (isMessageTransparentSigned(msg)) {
				log.debug("Found '{}' content.", type);
				MimeMultipart mp = (MimeMultipart) msg.getContent();
				String encoding = msg.getEncoding();
				// Without an explicit Content-Transfer-Encoding, SMIMESigned applies its own
				// default when rebuilding the signed content.
				SMIMESigned signed = encoding == null ? new SMIMESigned(mp) : new SMIMESigned(mp, encoding);
				handle(signed);
			} else if (isMessageOpaqueSigned(msg)) {
				log.debug("Found '{}' content.", type);
				SMIMESigned signed = new SMIMESigned(msg);
				handle(signed);
			}
		}

		public abstract void handle(SMIMESigned signed) throws Exception;
	}

	private static final class ValidateVisitor extends Visitor {
		private boolean valid = false;
		private final PKIXParameters pkixParams;
		private final Set<EValidationType> validations;

		/**
		 * Create a new ValidateVisitor.
		 * 
		 * @param pkixParams parameters for the certificate path validation, may be
		 *                   <code>null</code>
		 * @param validations the validations to perform
		 */
		public ValidateVisitor(PKIXParameters pkixParams, Set<EValidationType> validations) {
			this.pkixParams = pkixParams;
			this.validations = validations;
		}

		@Override
		public void visit(MimeMessage msg) throws Exception {
			log.debug("Validation types desired: {}", validations);
			if (pkixParams != null) {
				// The sent date becomes the validation date, so certificates are judged as of
				// sending rather than now. This PKIXParameters object is the one held by the
				// enclosing validator, so each call overwrites the date left by the previous one.
				pkixParams.setDate(msg.getSentDate());
				SignedMailValidator validator = new SignedMailValidator(msg, pkixParams);
				handle(validator);
			} else {
				super.visit(msg);
			}
		}

		private void handle(SignedMailValidator validator) throws SignedMailValidatorException {
			// When CAN_VALIDATE is the only requested type, the message counts as valid without
			// any signer being inspected.
			if (validations.contains(EValidationType.CAN_VALIDATE) && validations.size() == 1) {
				// Skip
				this.valid = true;
				return;
			}

			log.debug("Validating message.");
			Iterator<?> it = validator.getSignerInformationStore().getSigners().iterator();
			// A message with no signers is invalid. The loop stops at the first signer that fails,
			// so valid reflects all signers only when every one passes.
			valid = it.hasNext();
			while (valid && it.hasNext()) {
				SignerInformation signerInformation = (SignerInformation) it.next();
				String serialNumber = SmimeUtil.getSerialNumber(signerInformation.getSID().getSerialNumber());
				log.debug("Checking signature for certificate with serial number: {}", serialNumber);
				SignedMailValidator.ValidationResult result = validator.getValidationResult(signerInformation);
				// If SIGNATURE is not requested, valid keeps the true from hasNext, and only TRUST
				// can turn it false.
				if (validations.contains(EValidationType.SIGNATURE)) {
					valid = result.isVerifiedSignature();
				}
				if (valid) {
					if (validations.contains(EValidationType.TRUST)) {
						// With both types requested, isValidSignature is used because it covers
						// the signature and the path together. TRUST alone consults only the
						// certificate path review.
						if (validations.contains(EValidationType.SIGNATURE)) {
							valid = result.isValidSignature();
						} else {
							@SuppressWarnings("deprecation")
							PKIXCertPathReviewer review = result.getCertPathReview();
							valid = review != null && review.isValidCertPath();
						}
					}
				}
				// With warnings disabled, a failure is still logged at debug level as "successful:
				// false".
				if (!valid && log.isWarnEnabled()) {
					logValidationResult(result, signerInformation);
				} else {
					log.debug("Signature check successful: {}", valid);
				}
			}
			log.debug("Validation finished.");
		}

		@SuppressWarnings({ "unchecked", "deprecation" })
		private void logValidationResult(SignedMailValidator.ValidationResult result,
				SignerInformation signerInformation) {
			PKIXCertPathReviewer review = result.getCertPathReview();
			List<Certificate> certPathCerts = (List<Certificate>) result.getCertPath().getCertificates();
			StringBuilder builder = new StringBuilder(500);
			builder.append("Validation for signer with certificate ID ");
			builder.append(SmimeUtil.getSerialNumber(signerInformation.getSID().getSerialNumber()));
			builder.append(" failed. Verified signature: ");
			builder.append(result.isVerifiedSignature());
			builder.append(". Cert path valid: ");
			builder.append(review.isValidCertPath());
			builder.append("\n");
			builder.append("  Validation errors: ");
			List<ErrorBundle> errors = result.getErrors();
			logErrors(errors, builder);
			// Log the cert path
			builder.append("  Cert path (length ");
			builder.append(certPathCerts.size());
			builder.append(")\n");
			if (certPathCerts.size() != 0) {
				for (int i = 0; i < certPathCerts.size(); ++i) {
					X509Certificate cert = (X509Certificate) certPathCerts.get(i);
					builder.append("    Cert ");
					builder.append(i);
					builder.append(": ");
					builder.append(cert.getSubjectX500Principal());
					builder.append("\" with ID ");
					builder.append(SmimeUtil.getSerialNumber(cert));
					builder.append("\n");
				}
				// The issuer of the last certificate in the path is printed so the log shows where
				// the chain stopped.
				X509Certificate lastCert = (X509Certificate) certPathCerts.get(certPathCerts.size() - 1);
				builder.append("    Expected: ");
				builder.append(lastCert.getIssuerX500Principal());
				builder.append("\n");
			}
			// Log any other error / trust anchor information available
			builder.append("  Cert path validation errors:\n");
			// Index -1 asks the reviewer for errors not tied to any single certificate. The
			// indexes from 0 upward match the certificates in the path.
			for (int i = -1; i < certPathCerts.size(); ++i) {
				if (i == -1) {
					builder.append("    Global errors: ");
				} else {
					X509Certificate cert = (X509Certificate) certPathCerts.get(i);
					builder.append("    Errors for cert \"");
					builder.append(cert.getSubjectX500Principal());
					builder.append("\" with ID ");
					builder.append(SmimeUtil.getSerialNumber(cert));
					builder.append(": ");
				}
				logErrors(review.getErrors(i), builder);
			}
			log.warn(builder.toString());
		}

		private void logErrors(List<ErrorBundle> errors, StringBuilder builder) {
			// Zero errors produce a fixed text, and a single error stays on the same line. Several
			// errors each get their own line, starting on a new one.
			switch (errors.size()) {
			case 0:
				builder.append("No errors reported.\n");
				break;
			case 1:
				logErrorBundle(errors.get(0), builder);
				builder.append("\n");
				break;
			default:
				builder.append("\n");
				for (ErrorBundle error : errors) {
					logErrorBundle(error, builder);
					builder.append("\n");
				}
				break;
			}
		}

		private void logErrorBundle(ErrorBundle error, StringBuilder builder) {
			builder.append(error.getId());
			builder.append(": ");
			builder.append(error.getSummary(Locale.ENGLISH));
		}

		@Override
		public void handle(SMIMESigned signed) throws Exception {
			log.debug("Validating signed part.");
			Store<X509CertificateHolder> certificateHolders = signed.getCertificates();
			@SuppressWarnings("unchecked")
			Iterator<SignerInformation> signerInformations = signed.getSignerInfos().getSigners().iterator();
			// Every signed part handled overwrites valid, so the result comes from the last signed
			// part visited.
			valid = signerInformations.hasNext();
			while (valid && signerInformations.hasNext()) {
				SignerInformation signerInformation = signerInformations.next();
				log.debug("Checking signer ID for certificate with serial number: {}",
						signerInformation.getSID().getSerialNumber());
				X509CertificateHolder holder = (X509CertificateHolder) certificateHolders
						.getMatches(signerInformation.getSID()).iterator().next();
				JcaSimpleSignerInfoVerifierBuilder builder = new JcaSimpleSignerInfoVerifierBuilder();
				builder.setProvider(SecurityUtil.getProvider());
				SignerInformationVerifier verifier = builder.build(holder);
				valid = signerInformation.verify(verifier);
			}
		}

		public boolean isValid() {
			return valid;
		}
	}

	private static final class ExtractVisitor extends Visitor {
		private final String email;
		private X509Certificate cert;

		public ExtractVisitor(String email) {
			this.email = email;
		}

		@Override
		public void handle(SMIMESigned signed) throws Exception {
			log.debug("Extracting public key for email: {}", email);
			Store<X509CertificateHolder> certificateHolders = signed.getCertificates();
			// The embedded certificates are loaded into a PKCS12 key store so they can be looked
			// up by email address and encryption purpose. cert stays or becomes null when nothing
			// matches, and each handled part overwrites the previous result.
			KeyStore keyStore = SmimeUtil.convertToKeyStore(certificateHolders, "PKCS12", null);
			cert = SmimeUtil.getValidCertForEmail(keyStore, email, EKeyPurpose.ENCRYPTION);
		}

		public X509Certificate getCertificate() {
			return cert;
		}
	}

	private final PKIXParameters pkixParams;

	/**
	 * Create a new SmimeMailValidator.
	 * 
	 * @param pkixParams parameters for the certificate path validation, may be
	 *                   <code>null</code>
	 */
	public SmimeMailValidator(PKIXParameters pkixParams) {
		this.pkixParams = pkixParams;
	}

	@Override
	public Set<EValidationType> getValidationCapability() {
		// TRUST and SIGNATURE are only enforced by the PKIXParameters path. The fallback path
		// checks signatures regardless of the requested types.
		return EnumSet.of(EValidationType.CAN_VALIDATE, EValidationType.SIGNATURE, EValidationType.TRUST);
	}

	@Override
	protected SnotifySmimePublicKey getValidityKey(EKeyValidity validity) {
		return new SnotifySmimePublicKey(validity, EKeySource.EMAIL);
	}

	@Override
	protected boolean isSigned(MimeMessage msg) {
		return isMessageSigned(msg);
	}

	@Override
	protected boolean validate(MimeMessage msg, Set<EValidationType> validations, String email) throws Exception {
		ValidateVisitor visitor = new ValidateVisitor(pkixParams, validations);
		visitor.visit(msg);
		return visitor.isValid();
	}

	@Override
	protected SnotifySmimePublicKey extract(MimeMessage msg, String email) throws Exception {
		ExtractVisitor visitor = new ExtractVisitor(email);
		visitor.visit(msg);
		X509Certificate cert = visitor.getCertificate();
		// No usable certificate in any signed part yields a NOT_FOUND placeholder key instead of
		// null.
		if (cert == null) {
			return getValidityKey(EKeyValidity.NOT_FOUND);
		}
		SnotifySmimePublicKey key = new SnotifySmimePublicKey(cert, email);
		// The key source is set explicitly because this constructor does not take one.
		key.setKeySource(EKeySource.EMAIL);
		return key;
	}
}
