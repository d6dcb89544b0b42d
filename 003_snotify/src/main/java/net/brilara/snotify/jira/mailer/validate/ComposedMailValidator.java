/*
 * Checks a mail's signature by detecting whether it is S/MIME or PGP signed and delegating to the
 * matching validator, collecting the outcome in a ValidationResult. Validators can be set directly
 * or created lazily from suppliers on first use. The inline flag widens PGP detection to inline
 * signatures, in both validate and isSigned.
 */
package net.brilara.snotify.jira.mailer.validate;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.util.function.Supplier;

import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.mail.validate.IMailValidator;
import net.brilara.cryptography.mail.validate.PgpMailValidator;
import net.brilara.cryptography.mail.validate.SmimeMailValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComposedMailValidator implements IComposedMailValidator {
	private static final Logger log = LoggerFactory.getLogger(ComposedMailValidator.class);

	private IMailValidator<PgpEncryptionKey> pgpValidator;
	private IMailValidator<SmimeEncryptionKey> smimeValidator;

	private Supplier<IMailValidator<PgpEncryptionKey>> pgpValidatorSupplier;
	private Supplier<IMailValidator<SmimeEncryptionKey>> smimeValidatorSupplier;

	// whether inline PGP signatures are recognized
	private boolean checkPgpInline;

	@Override
	public ValidationResult validate(final MimeMessage msg) {
		final ValidationResult result = new ValidationResult(msg);

		String msgId;
		try {
			msgId = msg.getMessageID();
		} catch (MessagingException e) {
			log.error(e.getMessage(), e);
			// A missing or unreadable Message-ID affects only the log output; validation still
			// proceeds.
			msgId = "N/A";
		}

		// S/MIME detection is tried first, so a message that looks signed both ways is validated
		// as S/MIME.
		IMailValidator<?> validator = null;
		if (SmimeMailValidator.isMessageSigned(msg)) {
			log.debug("Message {} is S/MIME signed.", msgId);
			validator = getSmimeValidator();
		} else if (PgpMailValidator.isMessageSigned(msg)
				|| (isCheckPgpInline() && PgpMailValidator.isMessageSignedInline(msg))) {
			log.debug("Message {} is PGP signed.", msgId);
			validator = getPgpValidator();
		} else {
			log.debug("Message {} is not signed.", msgId);
		}

		// An unsigned message, or a signed one whose validator is neither set nor obtainable from
		// a supplier, returns the empty result with cryptography NONE. isValid treats that result
		// as invalid.
		if (validator != null) {
			result.setCryptography(validator.getCryptography());
			result.getPossibleValidations().addAll(validator.getValidationCapability());

			try {
				result.getValidations().addAll(validator.validate(msg));
			} catch (Exception e) {
				result.setError(e);
			}
		}
		return result;
	}

	@Override
	public boolean isSigned(final MimeMessage message) {
		return SmimeMailValidator.isMessageSigned(message) || PgpMailValidator.isMessageSigned(message)
				|| (isCheckPgpInline() && PgpMailValidator.isMessageSignedInline(message));
	}

	/**
	 * The validator is created from the supplier at most once; if a validator was set explicitly,
	 * the supplier is never called.
	 */
	public IMailValidator<PgpEncryptionKey> getPgpValidator() {
		if (pgpValidator == null && pgpValidatorSupplier != null) {
			pgpValidator = pgpValidatorSupplier.get();
		}

		return pgpValidator;
	}

	public void setPgpValidator(final IMailValidator<PgpEncryptionKey> validator) {
		this.pgpValidator = validator;
	}

	public void setPgpValidatorSupplier(final Supplier<IMailValidator<PgpEncryptionKey>> supplier) {
		this.pgpValidatorSupplier = supplier;
	}

	public IMailValidator<SmimeEncryptionKey> getSmimeValidator() {
		if (smimeValidator == null && smimeValidatorSupplier != null) {
			smimeValidator = smimeValidatorSupplier.get();
		}

		return smimeValidator;
	}

	public void setSmimeValidator(final IMailValidator<SmimeEncryptionKey> validator) {
		this.smimeValidator = validator;
	}

	public void setSmimeValidatorSupplier(final Supplier<IMailValidator<SmimeEncryptionKey>> supplier) {
		this.smimeValidatorSupplier = supplier;
	}

	public boolean isCheckPgpInline() {
		return checkPgpInline;
	}

	public void setCheckPgpInline(final boolean checkPgpInline) {
		this.checkPgpInline = checkPgpInline;
	}
}
