/*
 * Signs a message inline by turning each text/plain part reached by the base visitor into a
 * cleartext-signed text block, leaving the MIME structure as it is. The key and password are read
 * once, and an anonymous visitor rewrites matching parts and passes every other part back to the
 * base walk. The changed flag tells whether anything was signed; when nothing was, only a warning
 * is logged.
 */
package net.brilara.snotify.atlassian.mailer.sign;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

import net.brilara.snotify.atlassian.common.security.key.secret.SnotifyPgpSignKey;
import net.brilara.snotify.atlassian.common.util.PgpUtil;
import net.brilara.snotify.atlassian.mailer.visitor.BaseMessageVisitor;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InlinePgpMailSigner extends AMailSigner<SnotifyPgpSignKey> {

	private static final Logger log = LoggerFactory.getLogger(InlinePgpMailSigner.class);

	public InlinePgpMailSigner(final Session session, final SnotifyPgpSignKey privateKey) {
		super(session, privateKey);
	}

	@Override
	protected void sign(final MimeMessage msg) throws IOException, MessagingException {
		log.debug("Signing message with msg ID: {}", msg.getMessageID());
		if (log.isTraceEnabled()) {
			final ByteArrayOutputStream debugBaos = new ByteArrayOutputStream();
			msg.writeTo(debugBaos);
			log.trace("Original email:\n{}\n", debugBaos.toString());
		}

		final PGPSecretKey key = getPrivateKey().getKey();
		final char[] password = getPrivateKey().getPassword();
		// OpenPGP hash algorithm ID 8 is SHA-256
		final int algorithm = 8;
		final BaseMessageVisitor visitor = new BaseMessageVisitor() {

			@Override
			public void visit(final MimePart part) throws Exception {
				final ContentType contentType = new ContentType(part.getContentType());
				if (contentType.match("text/plain")) {
					log.debug("Found text/plain part to sign.");
					final String text = (String) part.getContent();
					String charset = contentType.getParameter("charset");
					// Without a charset parameter, UTF-8 is used both to encode the text for
					// signing and to decode the signature bytes.
					charset = charset == null ? "UTF-8" : charset;

					final StringBuilder builder = new StringBuilder(3 * text.length());
					builder.append("-----BEGIN PGP SIGNED MESSAGE-----\r\n");
					builder.append("Hash: ");
					builder.append(PgpUtil.getHashName(algorithm));
					builder.append("\r\n\r\n");
					// Dash-escaping: each line starting with "-" gets "- " in front, so "-abc"
					// becomes "- -abc"; the signature is still computed over the unescaped text.
					builder.append(text.replaceAll("(?m)^-", "- "));
					builder.append("\r\n");
					log.debug("Signing text part with key: {}", key);
					final byte[] signedBytes = PgpUtil.sign(text.getBytes(charset), key, password, algorithm, true);
					builder.append(new String(signedBytes, charset));

					// setText replaces the part's content with the header, the escaped text and
					// the signature, in the same charset.
					part.setText(builder.toString(), charset);

					setChanged(true);
				} else {
					super.visit(part);
				}
			}

		};

		try {
			visitor.visit(msg);
		} catch (final Exception e) {
			throw new MessagingException(e.getLocalizedMessage(), e);
		}

		if (visitor.isChanged()) {
			log.debug("Successfully signed message with msg ID: {}", msg.getMessageID());
			if (log.isTraceEnabled()) {
				final ByteArrayOutputStream debugBaos = new ByteArrayOutputStream();
				msg.writeTo(debugBaos);
				log.trace("Final email:\n{}\n", debugBaos.toString());
			}
		} else {
			log.warn("Found no text/plain content part in message with ID {}. Nothing was signed.", msg.getMessageID());
		}
	}

}
