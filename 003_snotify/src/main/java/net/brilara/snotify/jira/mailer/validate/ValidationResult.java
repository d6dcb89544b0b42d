/*
 * Carries the outcome of validating one message: the cryptography used, the validation types that
 * passed, those that were possible, and any error.
 */
package net.brilara.snotify.jira.mailer.validate;

import jakarta.mail.internet.MimeMessage;

import java.util.EnumSet;
import java.util.Set;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EValidationType;
import net.brilara.cryptography.util.MessageUtil;

public class ValidationResult {
	private final MimeMessage msg;
	private ECryptographyType cryptoType;
	private Exception error;
	private final Set<EValidationType> validations;
	private final Set<EValidationType> possibleValidations;

	/**
	 * Starts with cryptography NONE and two empty sets. The getters return these live sets, which
	 * callers fill directly.
	 */
	public ValidationResult(final MimeMessage msg) {
		this.cryptoType = ECryptographyType.NONE;
		this.validations = EnumSet.noneOf(EValidationType.class);
		this.possibleValidations = EnumSet.noneOf(EValidationType.class);

		this.msg = msg;
	}

	/**
	 * The sets must match exactly. With two possible validations and only one passed, they compare
	 * unequal and the result is false; a passed type that is not listed as possible also gives
	 * false.
	 */
	public boolean isValid() {
		// valid if all possible validations passed, a cryptography was used and no error occurred
		return getValidations().equals(getPossibleValidations())
				&& getCryptography() != ECryptographyType.NONE && getError() == null;
	}

	public MimeMessage getMessage() {
		return msg;
	}

	public ECryptographyType getCryptography() {
		return cryptoType;
	}

	public void setCryptography(final ECryptographyType cryptoType) {
		this.cryptoType = cryptoType;
	}

	public Exception getError() {
		return error;
	}

	public void setError(final Exception error) {
		this.error = error;
	}

	public Set<EValidationType> getValidations() {
		return validations;
	}

	public Set<EValidationType> getPossibleValidations() {
		return possibleValidations;
	}

	@Override
	public String toString() {
		// Includes isValid and the message ID from MessageUtil, so every call evaluates the
		// validity rule again.
		return "ValidationResult [isValid()=" + isValid() + ", cryptoType=" + cryptoType + ", error=" + error
				+ ", validations=" + validations + ", possibleValidations=" + possibleValidations + ", msgId="
				+ MessageUtil.getMessageId(msg) + "]";
	}
}
