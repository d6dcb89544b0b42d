/*
 * Finds the sender's PGP public key ring in a message. extract walks the message with a fresh
 * ExtractVisitor, which loads keys from every part typed application/pgp-keys or attached as an
 * .asc file, and keeps the ring matching the sender's email. A found ring becomes a
 * PgpEncryptionKey with source EMAIL; otherwise null goes back to the base class, which
 * substitutes a NOT_FOUND key.
 */
package net.brilara.cryptography.mail.visitor.extract;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.mail.visitor.BaseMessageVisitor;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts the sender's PGP public key from a key part ("application/pgp-keys" or an ".asc"
 * attachment) of a message.
 */
public class PgpMailExtractor extends AMailExtractor<PgpEncryptionKey> {

  private static final Logger log = LoggerFactory.getLogger(PgpMailExtractor.class);

  public PgpMailExtractor(final Session session) {
    super(session);
  }

  @Override
  protected PgpEncryptionKey extract(final MimeMessage msg, final String email) throws Exception {
    // A new visitor per call, so no ring carries over from one message to the next.
    final ExtractVisitor visitor = new ExtractVisitor(email);
    visitor.visit(msg);
    final PGPPublicKeyRing ring = visitor.getKeyRing();
    if (ring == null) {
      return null;
    }

    final PgpEncryptionKey key = new PgpEncryptionKey(ring, email);
    // Marks the key as coming from the message, matching the source of the placeholder keys below.
    key.setKeySource(EKeySource.EMAIL);
    return key;
  }

  @Override
  protected PgpEncryptionKey getValidityKey(final EKeyValidity validity) {
    return new PgpEncryptionKey(validity, EKeySource.EMAIL);
  }

  private static final class ExtractVisitor extends BaseMessageVisitor {

    private final String email;
    private PGPPublicKeyRing ring;

    public ExtractVisitor(final String email) {
      this.email = email;
    }

    @Override
    public void visit(final MimePart part) throws Exception {
      // The base visit runs before this part's own check.
      super.visit(part);

      final ContentType type = new ContentType(part.getContentType());
      log.trace("MIME type: {}", type);

      // Each matching part overwrites ring with whatever getKeysForEmail returns, so the last
      // matching part visited decides the result.
      if (type.match("application/pgp-keys") || this.isKeyAttachment(part)) {
        log.debug("Extracting public key for email: {}", this.email);

        // A part whose data cannot be loaded as keys throws, which ends the walk and leads the
        // base class to an ERROR key.
        final PGPPublicKeyRingCollection keys = PgpUtil.loadPublicKeys(part.getInputStream());
        this.ring = PgpUtil.getKeysForEmail(keys, this.email);
      }
    }

    private boolean isKeyAttachment(final MimePart part) throws MessagingException {
      final String disposition = part.getDisposition();
      // The disposition test ignores case, but the ".asc" suffix test below is case-sensitive, so
      // "key.ASC" is not treated as a key attachment.
      if ((disposition == null) || !disposition.equalsIgnoreCase("attachment")) {
        return false;
      }

      final String fileName = part.getFileName();
      if ((fileName == null) || !fileName.endsWith(".asc")) {
        return false;
      }

      // Excludes encrypted and signature parts that also carry an .asc name, since they hold no
      // public key.
      if (part.isMimeType("application/pgp-encrypted") || part.isMimeType("application/pgp-signature")) {
        return false;
      }

      return true;
    }

    public PGPPublicKeyRing getKeyRing() {
      return this.ring;
    }
  }
}
