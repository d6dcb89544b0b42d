/*
 * Validates PGP-signed mail using a two-stage key lookup: the inherited validation key retriever
 * is tried first, and a per-user retriever that also receives the sender's address is the
 * fallback. doValidate reads the From address and wraps both retrievers in one function. It then
 * runs the visitor over the message and returns the validation types it collected.
 */
package net.brilara.snotify.jira.mailer.validate;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.enums.EValidationType;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.cryptography.mail.validate.PgpMailValidator;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;

public class AtlassianPgpMailValidator extends PgpMailValidator {
	/**
	 * The default answers with a key marked NOT_FOUND, so until a retriever is set the fallback
	 * never supplies a usable key.
	 */
	private BiFunction<Long, String, ICryptographyKey<PGPPublicKey>> userKeyRetriever = //
			(id, email) -> new PgpValidationKey(EKeyValidity.NOT_FOUND);

	public AtlassianPgpMailValidator(final Session session) {
		super(session);
	}

	public BiFunction<Long, String, ICryptographyKey<PGPPublicKey>> getUserKeyRetriever() {
		return userKeyRetriever;
	}

	public void setUserKeyRetriever(final BiFunction<Long, String, ICryptographyKey<PGPPublicKey>> userKeyRetriever) {
		if (userKeyRetriever == null) {
			throw new IllegalArgumentException("Function must not be null.");
		}

		this.userKeyRetriever = userKeyRetriever;
	}

	@Override
	protected Set<EValidationType> doValidate(final MimeMessage msg) throws Exception {
		final Optional<String> email = MessageUtil.getFromEmail(msg);
		final ValidateVisitor visitor = new ValidateVisitor(getCombinedValidationKeyRetriever(email), super.getSession(),
				super.isCheckInline());
		visitor.visit(msg);

		return visitor.getResult();
	}

	private Function<Long, ICryptographyKey<PGPPublicKey>> getCombinedValidationKeyRetriever(
			final Optional<String> email) {
		// The user retriever is consulted only when the primary key is invalid and the message has
		// a sender address. Otherwise the primary key is returned, even if it is invalid.
		return id -> {
			final ICryptographyKey<PGPPublicKey> key = getValidationKeyRetriever().apply(id);
			if (!key.isValid() && email.isPresent()) {
				return userKeyRetriever.apply(id, email.get());
			} else {
				return key;
			}
		};
	}
}
