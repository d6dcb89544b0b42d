/*
 * Produces a PGP/MIME signed message: the original body moves into a new part, optionally bundled
 * with the signer's public keys, and that part goes first in a multipart/signed container that
 * replaces the message content. The part is then serialized, signed with SHA-256, and the detached
 * signature is added as the second part. sign runs these steps in a fixed order: build the part,
 * install the container and save, sign the saved bytes, add the signature and save again.
 * includePublicKey is the only setting and defaults to false.
 */
package net.brilara.cryptography.mail.sign;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.BodyPart;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import net.brilara.snotify.atlassian.common.Constants;
import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.cryptography.mail.protect.ProtectedHeadersMailHeaderProtector;
import net.brilara.thirdparty.org.bouncycastle.bcpg.ArmoredOutputStream;
import net.brilara.thirdparty.org.bouncycastle.bcpg.HashAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpMailSigner extends AMailSigner<PgpSignKey> {

	private static final Logger log = LoggerFactory.getLogger(PgpMailSigner.class);

	private boolean includePublicKey;

	public PgpMailSigner(final Session session) {
		super(session);
	}

	@Override
	protected void sign(final MimeMessage msg, final PgpSignKey privateKey) throws IOException, MessagingException {
		log.debug("Signing message with msg ID: {}", msg.getMessageID());
		// Serializing the whole message is costly, so it only happens when trace logging is on.
		if (log.isTraceEnabled()) {
			final ByteArrayOutputStream debugBaos = new ByteArrayOutputStream();
			msg.writeTo(debugBaos);
			log.trace("Original email:\n{}\n", debugBaos.toString());
		}

		// micalg pgp-sha256 must match hash algorithm SHA256 in createSignaturePart; change both
		// together or the declared algorithm will not match the signature.
		final MimeMultipart signedMulti = new MimeMultipart("signed;\n" + "\tprotocol=\"application/pgp-signature\";\n"
				+ "\tmicalg=\"pgp-sha256\"");

		// Example: with includePublicKey set, the first part becomes a multipart/mixed holding the
		// content part and the key.asc attachment, so the keys are covered by the signature.
		BodyPart toSign = createContentPart(msg);
		if (isIncludePublicKey()) {
			final BodyPart keyPart = createKeyPart(privateKey);
			toSign = wrapContentAndKeys(toSign, keyPart);
		}

		signedMulti.addBodyPart(toSign);
		// Drops the message's own Content-Disposition, since the outer entity is now the signed
		// container rather than the original content.
		msg.setDisposition(null);
		msg.setContent(signedMulti);
		// Saving here fixes headers such as transfer encodings on the part to be signed before its
		// bytes are taken; otherwise the signed bytes could differ from what is sent and the
		// signature would not verify.
		msg.saveChanges();

		final BodyPart signaturePart = createSignaturePart(toSign, privateKey);
		signedMulti.addBodyPart(signaturePart);
		msg.saveChanges();

		log.debug("Successfully signed message with msg ID: {}", msg.getMessageID());
		if (log.isTraceEnabled()) {
			final ByteArrayOutputStream debugBaos = new ByteArrayOutputStream();
			msg.writeTo(debugBaos);
			log.trace("Final email:\n{}\n", debugBaos.toString());
		}
	}

	private BodyPart createContentPart(final MimeMessage msg) throws IOException, MessagingException {
		final Object content = msg.getContent();
		final String contentType = msg.getContentType();
		final BodyPart toSign = new MimeBodyPart();
		log.debug("Signing content of type: {}", contentType);
		toSign.setContent(content, contentType);
		MessageUtil.copyMatchingHeaders(msg, toSign, Constants.STRUCTURAL_MIME_HEADERS);
		// When the content type carries protected-headers="v1", user-facing headers are also
		// copied so they sit inside the signed data.
		if (ProtectedHeadersMailHeaderProtector.isProtectedHeaders(contentType)) {
			MessageUtil.copyMatchingHeaders(msg, toSign, Constants.USER_FACING_MIME_HEADERS);
		}
		return toSign;
	}

	private BodyPart wrapContentAndKeys(final BodyPart contentPart, final BodyPart keyPart) throws MessagingException {
		// The multipart subtype defaults to mixed; the wrapper body part takes its type and
		// boundary from it.
		final MimeMultipart mp = new MimeMultipart();
		mp.addBodyPart(contentPart);
		mp.addBodyPart(keyPart);

		final MimeBodyPart wrappedPart = new MimeBodyPart();
		wrappedPart.setContent(mp);

		return wrappedPart;
	}

	private BodyPart createKeyPart(final PgpSignKey privateKey) throws MessagingException, IOException {
		final List<PGPPublicKey> publicKeys = new ArrayList<>();

		final PGPSecretKeyRing secretRing = privateKey.getKeyRing();
		// Every public key in the secret ring is gathered into a new public ring, so only public
		// key material is exported.
		secretRing.getPublicKeys().forEachRemaining(k -> publicKeys.add(k));

		final PGPPublicKeyRing ring = new PGPPublicKeyRing(publicKeys);
		final byte[] key = ring.getEncoded(true);
		byte[] keyBytes;
		try (InputStream is = new ByteArrayInputStream(ring.getEncoded(true))) {
			// The ring is encoded a second time for the stream; key only sizes the buffer, since
			// armor grows the data by about a third plus header lines.
			final ByteArrayOutputStream baos = new ByteArrayOutputStream(3 * key.length);
			try (OutputStream os = new ArmoredOutputStream(baos)) {
				IOUtils.copy(is, os);
			}
			// read only after the armored stream is closed, so its footer is written
			keyBytes = baos.toByteArray();
		}
		final MimeBodyPart keyPart = new MimeBodyPart();
		DataSource dsKey = new ByteArrayDataSource(keyBytes, "application/pgp-keys");
		keyPart.setDataHandler(new DataHandler(dsKey));
		keyPart.setDescription("S/Notify PGP keys");
		keyPart.setDisposition("attachment; filename=\"key.asc\"");

		return keyPart;
	}

	private BodyPart createSignaturePart(final BodyPart toSign, final PgpSignKey privateKey) throws IOException, MessagingException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The signed data is the part's full serialization, headers included, taken after the save
		// in sign.
		toSign.writeTo(baos);

		log.debug("Signing message with key: {}", privateKey);
		byte[] signedBytes;
		try {
			final byte[] bytes = baos.toByteArray();
			final PGPSecretKey key = privateKey.getKey();
			final char[] password = privateKey.getPassword();
			final int algorithm = HashAlgorithmTags.SHA256;
			signedBytes = PgpUtil.sign(bytes, key, password, algorithm, true);
		} catch (final PGPException e) {
			// A PGPException with exactly this message is reported as a wrong password; any other
			// PGPException is wrapped with its localized message.
			if ("checksum mismatch at in checksum of 20 bytes".equals(e.getMessage())) {
				throw new MessagingException("Supplied password was wrong to extract private key.", e);
			}

			throw new MessagingException(e.getLocalizedMessage(), e);
		}

		final MimeBodyPart signedPart = new MimeBodyPart();
		// Typed application/pgp-signature to match the protocol declared on the container, and
		// attached as signature.asc.
		DataSource dsSigned = new ByteArrayDataSource(signedBytes, "application/pgp-signature");
		signedPart.setDataHandler(new DataHandler(dsSigned));
		signedPart.setDescription("S/Notify PGP digital signature");
		signedPart.setDisposition("attachment; filename=\"signature.asc\"");

		return signedPart;
	}

	public boolean isIncludePublicKey() {
		return includePublicKey;
	}

	public void setIncludePublicKey(final boolean includePublicKey) {
		this.includePublicKey = includePublicKey;
	}

}
