/*
 * Extracts a sender's public key from a MIME message. A cryptography-detecting visitor classifies
 * the message, and the PGP or S/MIME extractor for that result is then asked for the key.
 * Extractors can be set directly or supplied lazily; a supplier is consulted only while no
 * extractor is set, and its result is kept. Any other outcome, including a missing extractor,
 * yields one shared not-found key marked as coming from email.
 */
package net.brilara.snotify.jira.mailer.extract;

import jakarta.mail.internet.MimeMessage;

import java.util.function.Supplier;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.key.ValidityKey;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.mail.visitor.extract.IMailExtractor;
import net.brilara.cryptography.mail.visitor.specific.DetectCryptographyVisitor;
import net.brilara.cryptography.util.MessageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComposedMailExtractor implements IComposedMailExtractor {
	private static final Logger log =
		LoggerFactory.getLogger(ComposedMailExtractor.class);
	/**
	 * A single instance is returned for every not-found case, so callers share it; its key source
	 * is set once in the static block.
	 */
	private static final ValidityKey<?> NOT_FOUND_KEY = ValidityKey
		.key(EKeyValidity.NOT_FOUND, ECryptographyType.NONE);

	static {
		NOT_FOUND_KEY.setKeySource(EKeySource.EMAIL);
	}

	/**
	 * One visitor is reused for all messages, so getResult reflects the latest visit, and
	 * concurrent calls would share it.
	 */
	private final DetectCryptographyVisitor detectCrypt = new DetectCryptographyVisitor();

	private IMailExtractor<PgpEncryptionKey> pgpExtractor;
	private IMailExtractor<SmimeEncryptionKey> smimeExtractor;

	private Supplier<IMailExtractor<PgpEncryptionKey>> pgpExtractorSupplier;
	private Supplier<IMailExtractor<SmimeEncryptionKey>> smimeExtractorSupplier;

	private boolean checkPgpInline;

	@Override
	public IPublicCryptographyKey<?> extractPublicKey(MimeMessage msg) {
		try {
			detectCrypt.visit(msg);
		} catch (Exception e) {
			log.error("Could not detect cryptography of message with ID \""
				+ MessageUtil.getMessageId(msg)
				+ "\". No public key extraction will be tried. Error message: "
				+ e.getMessage(), e);
		}
		switch (detectCrypt.getResult()) {
		case PGP:
			return extractPgpKey(msg);
		case SMIME:
			return extractSmimeKey(msg);
		// Any result other than PGP or SMIME returns the shared not-found key.
		default:
			return NOT_FOUND_KEY;
		}
	}

	private IPublicCryptographyKey<?> extractPgpKey(MimeMessage msg) {
		IMailExtractor<PgpEncryptionKey> extractor = getPgpExtractor();
		if (extractor != null) {
			return extractor.extractPublicKey(msg);
		}
		return NOT_FOUND_KEY;
	}

	private IPublicCryptographyKey<?> extractSmimeKey(MimeMessage msg) {
		IMailExtractor<SmimeEncryptionKey> extractor = getSmimeExtractor();
		if (extractor != null) {
			return extractor.extractPublicKey(msg);
		}
		return NOT_FOUND_KEY;
	}

	public IMailExtractor<PgpEncryptionKey> getPgpExtractor() {
		// A directly set extractor takes precedence; clearing it with a null setter call lets the
		// supplier provide a fresh one on the next lookup.
		if (pgpExtractor == null && pgpExtractorSupplier != null) {
			pgpExtractor = pgpExtractorSupplier.get();
		}
		return pgpExtractor;
	}

	public void setPgpExtractor(IMailExtractor<PgpEncryptionKey> extractor) {
		this.pgpExtractor = extractor;
	}

	public void setPgpExtractorSupplier(
		Supplier<IMailExtractor<PgpEncryptionKey>> supplier) {
		this.pgpExtractorSupplier = supplier;
	}

	public IMailExtractor<SmimeEncryptionKey> getSmimeExtractor() {
		if (smimeExtractor == null && smimeExtractorSupplier != null) {
			smimeExtractor = smimeExtractorSupplier.get();
		}
		return smimeExtractor;
	}

	public void setSmimeExtractor(IMailExtractor<SmimeEncryptionKey> extractor) {
		this.smimeExtractor = extractor;
	}

	public void setSmimeExtractorSupplier(
		Supplier<IMailExtractor<SmimeEncryptionKey>> supplier) {
		this.smimeExtractorSupplier = supplier;
	}

	public boolean isCheckPgpInline() {
		return checkPgpInline;
	}

	public void setCheckPgpInline(boolean checkPgpInline) {
		this.checkPgpInline = checkPgpInline;
	}
}
