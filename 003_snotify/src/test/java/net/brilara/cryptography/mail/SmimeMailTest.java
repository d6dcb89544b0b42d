/*
 * Runs S/MIME mail processing end to end with self-signed certificates for Alice and Bob, and
 * holds the shared helpers PgpMailTest also uses: the session, the product information, mail() and
 * transfer(). sign() always signs as Alice, encrypt() always encrypts to Bob, decrypt() answers
 * with the owner's key only for a recipient ID matching the owner's certificate, and validate()
 * trusts Alice's certificate as the only anchor. Each test builds a fresh message, sends it
 * through its wire form and checks the received copy: a full round trip with header protection,
 * certificate extraction, a tampered body, and decryption with the wrong owner.
 */
package net.brilara.cryptography.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.Date;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.enums.EValidationType;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeSignKey;
import net.brilara.cryptography.mail.decrypt.SmimeMailDecryptor;
import net.brilara.cryptography.mail.encrypt.SmimeMailEncryptor;
import net.brilara.cryptography.mail.expose.SmimeMailHeaderExposer;
import net.brilara.cryptography.mail.protect.LegacyMailHeaderProtector;
import net.brilara.cryptography.mail.sign.SmimeMailSigner;
import net.brilara.cryptography.mail.validate.SmimeMailValidator;
import net.brilara.cryptography.mail.visitor.extract.SmimeMailExtractor;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.cryptography.version.ProductInformation;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cms.KeyTransRecipientId;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * S/MIME mail processing: protect, sign, encrypt, decrypt, validate and expose.
 */
class SmimeMailTest {
	/**
	 * Built from empty properties; the messages are only written and parsed, never sent.
	 */
	static final Session SESSION = Session.getInstance(new Properties());
	static final ProductInformation INFO = new ProductInformation("Test", "1.0", "localhost");
	static TestKeys.Smime alice;
	static TestKeys.Smime bob;

	@BeforeAll
	static void keys() throws Exception {
		// The returned provider is not kept; the call runs before any key or certificate is made.
		SecurityUtil.getProvider();
		alice = TestKeys.smimeCert("alice@example.org");
		bob = TestKeys.smimeCert("bob@example.org");
	}

	static MimeMessage mail() throws MessagingException {
		final MimeMessage msg = new MimeMessage(SESSION);
		msg.setFrom("alice@example.org");
		msg.setRecipients(RecipientType.TO, "bob@example.org");
		msg.setSubject("Quarterly numbers");
		msg.setSentDate(new Date());
		msg.setText("Hello Bob", "UTF-8");
		// saveChanges sets the derived headers before the message is signed or written.
		msg.saveChanges();
		return msg;
	}

	/** Sends the message through its wire form, replacing text before parsing it again. */
	static MimeMessage transfer(final MimeMessage msg, final String from, final String to) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		// ISO-8859-1 maps each byte to one character and back, so every byte survives the round
		// trip; with from set to "Hello Bob" the body is changed on the wire, and with two empty
		// strings it stays as it is.
		final String wire = out.toString(StandardCharsets.ISO_8859_1).replace(from, to);
		// Parsing a new message from the bytes gives the tests what a receiver would get, not the
		// sender's object.
		return new MimeMessage(SESSION, new ByteArrayInputStream(wire.getBytes(StandardCharsets.ISO_8859_1)));
	}

	static void sign(final MimeMessage msg) throws Exception {
		final SmimeMailSigner signer = new SmimeMailSigner(SESSION);
		signer.setProductInfo(INFO);
		// Alice signs with her private key and certificate.
		signer.signMessage(msg, new SmimeSignKey(alice.key(), alice.cert()));
	}

	static void encrypt(final MimeMessage msg) throws Exception {
		final SmimeMailEncryptor encryptor = new SmimeMailEncryptor(SESSION);
		encryptor.setProductInfo(INFO);
		encryptor.encryptMessage(msg, new SmimeEncryptionKey(bob.cert(), "bob@example.org"));
	}

	static void decrypt(final MimeMessage msg, final TestKeys.Smime owner) throws Exception {
		final X509CertificateHolder holder = new JcaX509CertificateHolder(owner.cert());
		// Only a recipient ID matching the owner's certificate gets the owner's key; any other ID
		// gets a NOT_FOUND key.
		final IKeyProvider<KeyTransRecipientId, SmimeDecryptionKey> keys = id -> id.match(holder)
				? new SmimeDecryptionKey(owner.key(), owner.cert())
				: new SmimeDecryptionKey(EKeyValidity.NOT_FOUND, EKeySource.KEYSTORE);
		new SmimeMailDecryptor(SESSION).decryptMessage(msg, keys);
	}

	static Set<EValidationType> validate(final MimeMessage msg) throws Exception {
		// Alice's self-signed certificate is the only trust anchor; revocation checking is off,
		// since nothing here answers revocation queries.
		final PKIXParameters params = new PKIXParameters(Set.of(new TrustAnchor(alice.cert(), null)));
		// Without this the validator would look for revocation data that nothing here provides.
		params.setRevocationEnabled(false);
		return new SmimeMailValidator(SESSION, params).validate(msg);
	}

	@Test
	void protectedSignedEncryptedMailIsDecryptedValidatedAndExposed() throws Exception {
		final MimeMessage msg = mail();
		// Headers are protected before signing and encrypting, so the real subject travels inside,
		// and the outer subject is replaced afterwards.
		new LegacyMailHeaderProtector().protectHeaders(msg);
		sign(msg);
		encrypt(msg);
		msg.setSubject("...");

		final MimeMessage received = transfer(msg, "", "");
		assertTrue(SmimeMailDecryptor.isMessageEncrypted(received));
		// Decryption works on the received message in place, which the next assertion checks.
		decrypt(received, bob);
		assertFalse(SmimeMailDecryptor.isMessageEncrypted(received));
		assertTrue(SmimeMailValidator.isMessageSigned(received));
		// Every validation type passes here, because the signer's certificate is itself the trust
		// anchor.
		assertEquals(EnumSet.allOf(EValidationType.class), validate(received));

		new SmimeMailHeaderExposer().exposeHeaders(received);
		assertEquals("Quarterly numbers", received.getSubject());
	}

	@Test
	void signedMailYieldsTheSendersCertificate() throws Exception {
		final MimeMessage msg = mail();
		sign(msg);

		// The extractor reads Alice's certificate from the signature of the received mail.
		final SmimeEncryptionKey key = new SmimeMailExtractor(SESSION).extractPublicKey(transfer(msg, "", ""));
		assertEquals(EKeySource.EMAIL, key.getKeySource());
		assertEquals(alice.cert(), key.getKey());
	}

	@Test
	void tamperedMailFailsSignature() throws Exception {
		final MimeMessage msg = mail();
		sign(msg);

		// Changing the body on the wire makes the signature fail while the mail can still be
		// validated; the other types are not checked.
		final Set<EValidationType> passed = validate(transfer(msg, "Hello Bob", "Hello Eve"));
		assertTrue(passed.contains(EValidationType.CAN_VALIDATE));
		assertFalse(passed.contains(EValidationType.SIGNATURE));
	}

	@Test
	void decryptionWithoutTheRightKeyFails() throws Exception {
		final MimeMessage msg = mail();
		encrypt(msg);

		final MimeMessage received = transfer(msg, "", "");
		// Alice holds no key for a mail encrypted to Bob, so decryption throws.
		final MessagingException e = assertThrows(MessagingException.class, () -> decrypt(received, alice));
		assertTrue(PgpMailTest.causeStartsWith(e, "Found no valid private key"), e.getMessage());
	}
}
