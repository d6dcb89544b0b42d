/*
 * Decides whether a MIME message carries an S/MIME signature and computes which validation kinds
 * it passes. Transparent signing is recognised by a multipart/signed content type with a PKCS#7
 * signature protocol. Opaque signing is recognised by a PKCS#7 MIME type, through its smime-type
 * parameter or its ASN.1 content. doValidate builds a ValidateVisitor from the constructor's path
 * parameters and the sender address. When path parameters are present, the whole message goes to a
 * library validator that also checks the certificate path. Otherwise the visitor walks the parts
 * and checks only the signatures and the sender address for each signed part.
 */
package net.brilara.cryptography.mail.validate;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EValidationType;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.cryptography.mail.visitor.BaseMessageVisitor;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1InputStream;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1Primitive;
import net.brilara.thirdparty.org.bouncycastle.asn1.cms.ContentInfo;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import net.brilara.thirdparty.org.bouncycastle.cms.SignerInformation;
import net.brilara.thirdparty.org.bouncycastle.cms.SignerInformationVerifier;
import net.brilara.thirdparty.org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import net.brilara.thirdparty.org.bouncycastle.pkix.util.ErrorBundle;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMESigned;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.validator.SignedMailValidator;
import net.brilara.thirdparty.org.bouncycastle.util.Store;
import net.brilara.thirdparty.org.bouncycastle.pkix.jcajce.PKIXCertPathReviewer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * S/MIME implementation of {@link AMailValidator}.
 */
public class SmimeMailValidator extends AMailValidator<SmimeEncryptionKey> {

	/**
	 * Shared by the static checks and the nested visitors, which run in a static context.
	 */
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
		// Any non-MIME message is reported as unsigned, so callers get false rather than an
		// exception.
		if (!(msg instanceof MimeMessage)) {
			log.debug("Message is not a MIME message, so can't be S/MIME signed. Encountered message class: {}",
					msg.getClass());
			return false;
		}
		MimePart mime = (MimePart) msg;
		// Transparent signing is tested first, so opaque detection, which may read and parse the
		// part's content, only runs when the content type does not already match.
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
			// The raw header is parsed so that match() compares the primary and sub type without
			// the parameters.
			ContentType contentType = new ContentType(part.getContentType());
			if (contentType.match("application/pkcs7-mime")
					|| contentType.match("application/x-pkcs7-mime")) {
				String type = contentType.getParameter("smime-type");
				if (type != null) {
					// The parameter is compared ignoring case, so "Signed-Data" is also accepted;
					// other values such as "enveloped-data" give false.
					return "signed-data".equalsIgnoreCase(type);
				} else {
					// No smime-type parameter: inspect the content type of the ASN.1 content
					return checkAsn1Type(part);
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(SmimeMailValidator.class).error(e.getMessage(), e);
			return false;
		}
	}

	private static final boolean checkAsn1Type(MimePart part) throws IOException, MessagingException {
		// Reads the decoded body of the part as DER and closes the stream when done.
		try (ASN1InputStream is = new ASN1InputStream(part.getInputStream())) {
			ASN1Primitive content = is.readObject();
			ContentInfo contentInfo = ContentInfo.getInstance(content);
			// Only the first ASN.1 object is examined, and its content type identifier must equal
			// the fixed string exactly.
			return contentInfo != null && "1.2.840.113549.1.7.2".equals(contentInfo.getContentType().toString());
		}
	}

	private static final boolean isMessageTransparentSigned(MimePart part) {
		try {
			ContentType contentType = new ContentType(part.getContentType());
			if (contentType.match("multipart/signed")) {
				String protocol = contentType.getParameter("protocol");
				// Unlike smime-type, the protocol value is compared case-sensitively against the
				// two accepted names.
				return protocol != null && (protocol.equals("application/pkcs7-signature")
						|| protocol.equals("application/x-pkcs7-signature"));
			}
			return false;
		} catch (MessagingException e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Subclasses receive every signed part found during the walk, as a parsed SMIMESigned, through
	 * handle.
	 */
	public abstract static class Visitor extends BaseMessageVisitor {

		@Override
		public void visit(MimePart msg) throws Exception {
			super.visit(msg);
			ContentType type = new ContentType(msg.getContentType());
			log.trace("MIME type: {}", type);
			// Just handle the signed part
			// MimeMessage extends MimePart -> just handle MimePart
			if (isMessageTransparentSigned(msg)) {
				log.debug("Found '{}' content.", type);
				// A transparent-signed part holds the signed content and the detached signature as
				// a multipart, which SMIMESigned takes apart. The part's transfer encoding is
				// passed on only when the part declares one.
				MimeMultipart mp = (MimeMultipart) msg.getContent();
				String encoding = msg.getEncoding();
				SMIMESigned signed = encoding == null ? new SMIMESigned(mp) : new SMIMESigned(mp, encoding);
				handle(signed);
			} else if (isMessageOpaqueSigned(msg)) {
				log.debug("Found '{}' content.", type);
				// An opaque part carries content and signature together in one PKCS#7 body, so the
				// part itself is parsed.
				SMIMESigned signed = new SMIMESigned(msg);
				handle(signed);
			}
		}

		public abstract void handle(SMIMESigned signed) throws Exception;
	}

	private static final class ValidateVisitor extends Visitor {
		/**
		 * Filled by whichever handle method runs last. Each handle method clears it first, so
		 * earlier findings never carry over.
		 */
		private final Set<EValidationType> result = EnumSet.noneOf(EValidationType.class);
		private final PKIXParameters pkixParams;
		private final String email;

		/**
		 * Create a new ValidateVisitor.
		 * 
		 * @param pkixParams parameters for the certificate path validation, may be
		 *                   <code>null</code>
		 * @param email the sender's email address, may be <code>null</code>
		 */
		public ValidateVisitor(PKIXParameters pkixParams, String email) {
			this.pkixParams = pkixParams;
			this.email = email;
		}

		@Override
		public void visit(MimeMessage msg) throws Exception {
			if (pkixParams != null) {
				// The path is checked as of the message's sent date instead of the current time.
				// This changes the caller's PKIXParameters object in place.
				pkixParams.setDate(msg.getSentDate());
				// With path parameters, the library validator handles the whole message, and the
				// part walk of the superclass is skipped.
				SignedMailValidator validator = new SignedMailValidator(msg, pkixParams);
				handle(validator);
			} else {
				super.visit(msg);
			}
		}

		/**
		 * Worked example of the intersection: if the first signer passes {CAN_VALIDATE, SIGNATURE,
		 * TRUST} and the second passes {CAN_VALIDATE, SIGNATURE}, the result is {CAN_VALIDATE,
		 * SIGNATURE}.
		 */
		private void handle(SignedMailValidator validator) throws Exception {
			log.debug("Validating message.");
			Iterator<?> it = validator.getSignerInformationStore().getSigners().iterator();
			// A message with no signers passes nothing. Otherwise a validation passes only when it
			// passes for every signer.
			this.result.clear();
			if (it.hasNext()) {
				this.result.addAll(EnumSet.allOf(EValidationType.class));
			}
			while (it.hasNext()) {
				SignerInformation signerInformation = (SignerInformation) it.next();
				String serialNumber = SmimeUtil.getSerialNumber(signerInformation.getSID().getSerialNumber());
				log.debug("Checking signature for certificate with serial number: {}", serialNumber);
				SignedMailValidator.ValidationResult result = validator.getValidationResult(signerInformation);
				Set<EValidationType> passed = EnumSet.noneOf(EValidationType.class);
				// The signer's certificate is the first of the certificate path.
				X509Certificate cert = result.getCertPath() == null || result.getCertPath().getCertificates().isEmpty()
						? null
						: (X509Certificate) result.getCertPath().getCertificates().get(0);
				// Without a certificate path the signer passes nothing, so the retainAll below
				// empties the overall result.
				if (cert != null) {
					passed.add(EValidationType.CAN_VALIDATE);
					if (result.isVerifiedSignature()) {
						passed.add(EValidationType.SIGNATURE);
					}
					// A null sender address means EMAIL_ADDRESS can never pass.
					if (email != null && SmimeUtil.isCertForEmail(cert, email)) {
						passed.add(EValidationType.EMAIL_ADDRESS);
					}
					PKIXCertPathReviewer review = result.getCertPathReview();
					// TRUST needs a review object that reports the certificate path as valid.
					if (review != null && review.isValidCertPath()) {
						passed.add(EValidationType.TRUST);
					}
				}
				this.result.retainAll(passed);
				// A signer counts as valid for logging only with both SIGNATURE and TRUST.
				// EMAIL_ADDRESS does not affect the log level.
				boolean valid = passed.contains(EValidationType.SIGNATURE) && passed.contains(EValidationType.TRUST);
				// The detailed report is built only for a signer that has a certificate and is
				// invalid, and only when warn logging is on. Otherwise a single debug line records
				// the outcome.
				if (!valid && cert != null && log.isWarnEnabled()) {
					logValidationResult(result, signerInformation);
				} else {
					log.debug("Signature check successful: {}", valid);
				}
			}
			log.debug("Validation finished.");
		}

		/**
		 * Only called when the first certificate of the path exists, so getCertPath() is non-null
		 * here.
		 */
		@SuppressWarnings({ "unchecked" })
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
			builder.append(review != null && review.isValidCertPath());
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
				// The issuer of the last certificate in the path is printed as the next
				// certificate the chain would need.
				X509Certificate lastCert = (X509Certificate) certPathCerts.get(certPathCerts.size() - 1);
				builder.append("    Expected: ");
				builder.append(lastCert.getIssuerX500Principal());
				builder.append("\n");
			}
			// Log any other error / trust anchor information available
			builder.append("  Cert path validation errors:\n");
			// Index -1 asks the reviewer for errors that belong to no single certificate. Indexes
			// 0 and up give the errors of each path certificate in order.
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
				if (review != null) {
					logErrors(review.getErrors(i), builder);
				}
			}
			log.warn(builder.toString());
		}

		private void logErrors(List<ErrorBundle> errors, StringBuilder builder) {
			// No errors gives a fixed note, one error stays on the same line as its heading, and
			// several errors each get their own line below the heading.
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
			// Writes the bundle id, then its English summary.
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
			// Every signed part handled overwrites the result, so the result comes from the last
			// signed part visited. Without a certificate path check, TRUST never passes.
			result.clear();
			if (signerInformations.hasNext()) {
				// The start set omits TRUST, so retainAll can never add it.
				result.addAll(EnumSet.of(EValidationType.CAN_VALIDATE, EValidationType.SIGNATURE, EValidationType.EMAIL_ADDRESS));
			}
			while (signerInformations.hasNext()) {
				SignerInformation signerInformation = signerInformations.next();
				log.debug("Checking signer ID for certificate with serial number: {}",
						signerInformation.getSID().getSerialNumber());
				Set<EValidationType> passed = EnumSet.noneOf(EValidationType.class);
				@SuppressWarnings("unchecked")
				Collection<X509CertificateHolder> holders = certificateHolders.getMatches(signerInformation.getSID());
				// A signer whose certificate is not embedded passes nothing, which empties the
				// result for the whole part.
				if (!holders.isEmpty()) {
					// If several embedded certificates match the signer ID, only the first is
					// used.
					X509CertificateHolder holder = holders.iterator().next();
					passed.add(EValidationType.CAN_VALIDATE);
					JcaSimpleSignerInfoVerifierBuilder builder = new JcaSimpleSignerInfoVerifierBuilder();
					builder.setProvider(SecurityUtil.getProvider());
					// Builds a signature verifier for the matched certificate using the configured
					// security provider.
					SignerInformationVerifier verifier = builder.build(holder);
					if (signerInformation.verify(verifier)) {
						passed.add(EValidationType.SIGNATURE);
					}
					// The holder is converted to a JCA certificate for the email address check.
					X509Certificate cert = new JcaX509CertificateConverter().setProvider(SecurityUtil.getProvider())
							.getCertificate(holder);
					if (email != null && SmimeUtil.isCertForEmail(cert, email)) {
						passed.add(EValidationType.EMAIL_ADDRESS);
					}
				}
				result.retainAll(passed);
			}
		}

		public Set<EValidationType> getResult() {
			return result;
		}
	}

	/**
	 * Handed to every ValidateVisitor. When null, the path check and TRUST are skipped.
	 */
	private final PKIXParameters pkixParams;

	/**
	 * Create a new SmimeMailValidator.
	 * 
	 * @param session the mail session
	 * @param pkixParams parameters for the certificate path validation, may be
	 *                   <code>null</code>
	 */
	public SmimeMailValidator(Session session, PKIXParameters pkixParams) {
		super(session);
		this.pkixParams = pkixParams;
	}

	@Override
	public ECryptographyType getCryptography() {
		return ECryptographyType.SMIME;
	}

	@Override
	public Set<EValidationType> getValidationCapability() {
		// TRUST is only checked by the PKIXParameters path; the fallback path checks the
		// signature and the email address.
		return EnumSet.of(EValidationType.CAN_VALIDATE, EValidationType.SIGNATURE, EValidationType.EMAIL_ADDRESS, EValidationType.TRUST);
	}

	@Override
	protected boolean isSigned(MimeMessage msg) {
		// Reuses the static check, so only transparent or opaque S/MIME signing counts.
		return isMessageSigned(msg);
	}

	@Override
	protected Set<EValidationType> doValidate(MimeMessage msg) throws Exception {
		// A fresh visitor per call keeps each result separate. A missing sender address becomes
		// null, so EMAIL_ADDRESS cannot pass.
		ValidateVisitor visitor = new ValidateVisitor(pkixParams, MessageUtil.getFromEmail(msg).orElse(null));
		visitor.visit(msg);
		// An empty set means the message had no signer, or a signer failed every check.
		return visitor.getResult();
	}
}
