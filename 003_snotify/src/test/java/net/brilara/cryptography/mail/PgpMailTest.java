/*
 * Runs MimeMessages through the PGP steps in a fixed order and checks each result after a round
 * trip through SmimeMailTest.transfer. Key rings for alice and bob are built once before all tests
 * and shared as static state. The helper methods set up the signer, encryptor, decryptor and
 * validator, so each test only chooses the order. On sending that order is protect headers, sign,
 * then encrypt. On receipt it is decrypt, validate, then expose. One test also checks PgpUtil
 * encryption of plain bytes without any MIME structure.
 */
package net.brilara.cryptography.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.enums.EValidationType;
import net.brilara.cryptography.key.pgp.PgpDecryptionKey;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.cryptography.mail.decrypt.PgpMailDecryptor;
import net.brilara.cryptography.mail.encrypt.PgpMailEncryptor;
import net.brilara.cryptography.mail.expose.PgpMailHeaderExposer;
import net.brilara.cryptography.mail.protect.LegacyMailHeaderProtector;
import net.brilara.cryptography.mail.sign.PgpMailSigner;
import net.brilara.cryptography.mail.validate.PgpMailValidator;
import net.brilara.cryptography.mail.visitor.extract.PgpMailExtractor;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPEncryptedData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * PGP/MIME mail processing: protect, sign, encrypt, decrypt, validate and expose.
 */
class PgpMailTest {
	/**
	 * One password protects both generated key rings and also unlocks their secret keys in sign
	 * and decrypt, so a change here affects every test.
	 */
	static final char[] PASSWORD = "secret".toCharArray();
	static TestKeys.Pgp alice;
	static TestKeys.Pgp bob;

	@BeforeAll
	static void keys() throws Exception {
		alice = TestKeys.pgpKeyRing("alice@example.org", PASSWORD);
		bob = TestKeys.pgpKeyRing("bob@example.org", PASSWORD);
	}

	/**
	 * Walks the whole cause chain because the expected text may sit on a wrapped cause rather than
	 * the thrown exception. Example: an outer exception with a null message whose cause reads
	 * "Found no valid private key ..." gives true. A chain where no message starts with the prefix
	 * gives false.
	 */
	static boolean causeStartsWith(final Throwable e, final String prefix) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t.getMessage() != null && t.getMessage().startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	static void sign(final MimeMessage msg) throws Exception {
		final PgpMailSigner signer = new PgpMailSigner(SmimeMailTest.SESSION);
		signer.setProductInfo(SmimeMailTest.INFO);
		signer.signMessage(msg, new PgpSignKey(alice.secret(), PASSWORD));
	}

	static void encrypt(final MimeMessage msg) throws Exception {
		final PgpMailEncryptor encryptor = new PgpMailEncryptor(SmimeMailTest.SESSION);
		encryptor.setProductInfo(SmimeMailTest.INFO);
		encryptor.encryptMessage(msg, new PgpEncryptionKey(bob.pub(), "bob@example.org"));
	}

	/**
	 * Maps each key ID in the owner's secret ring to a decryption key unlocked with PASSWORD. For
	 * an ID that is not in the map, the decryptor gets a NOT_FOUND key from the keystore source
	 * instead of null.
	 */
	static PgpMailDecryptor decrypt(final MimeMessage msg, final TestKeys.Pgp owner) throws Exception {
		final Map<Long, PgpDecryptionKey> keys = new HashMap<>();
		for (final PGPSecretKey key : owner.secret()) {
			keys.put(key.getKeyID(), new PgpDecryptionKey(key.extractPrivateKey(
					new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(PASSWORD)),
					owner.secret()));
		}
		final PgpMailDecryptor decryptor = new PgpMailDecryptor(SmimeMailTest.SESSION);
		decryptor.decryptMessage(msg,
				id -> keys.getOrDefault(id, new PgpDecryptionKey(EKeyValidity.NOT_FOUND, EKeySource.KEYSTORE)));
		return decryptor;
	}

	static Set<EValidationType> validate(final MimeMessage msg) throws Exception {
		final PgpMailValidator validator = new PgpMailValidator(SmimeMailTest.SESSION);
		// Signer key IDs are looked up only in alice's public ring, so every validation in these
		// tests expects alice as the signer.
		validator.setValidationKeyRetriever(id -> new PgpValidationKey(alice.pub().getPublicKey(id)));
		return validator.validate(msg);
	}

	@Test
	void protectedSignedEncryptedMailIsDecryptedValidatedAndExposed() throws Exception {
		final MimeMessage msg = SmimeMailTest.mail();
		new LegacyMailHeaderProtector().protectHeaders(msg);
		sign(msg);
		encrypt(msg);
		// The visible subject is overwritten after protection and encryption, so the later subject
		// check shows that the exposer restores the original subject from the protected content
		// and not from the outer header.
		msg.setSubject("...");

		final MimeMessage received = SmimeMailTest.transfer(msg, "", "");
		// The check is true here and false after decryption, which shows that decryptMessage
		// changes the received message itself.
		assertTrue(PgpMailDecryptor.isMessageEncrypted(received));
		assertTrue(decrypt(received, bob).isPreferredAlgorithmUsed());
		assertFalse(PgpMailDecryptor.isMessageEncrypted(received));
		assertTrue(PgpMailValidator.isMessageSigned(received));
		// CAN_VALIDATE means a validation key was found, and SIGNATURE means the signature
		// verified with that key.
		assertEquals(EnumSet.of(EValidationType.CAN_VALIDATE, EValidationType.SIGNATURE), validate(received));

		new PgpMailHeaderExposer().exposeHeaders(received);
		assertEquals("Quarterly numbers", received.getSubject());
	}

	@Test
	void signedMailWithKeyYieldsTheSendersKey() throws Exception {
		final MimeMessage msg = SmimeMailTest.mail();
		final PgpMailSigner signer = new PgpMailSigner(SmimeMailTest.SESSION);
		// With the public key included in the signed mail, the extractor can take alice's key from
		// the message itself, which is why its source is EMAIL.
		signer.setIncludePublicKey(true);
		signer.signMessage(msg, new PgpSignKey(alice.secret(), PASSWORD));

		final MimeMessage received = SmimeMailTest.transfer(msg, "", "");
		final PgpEncryptionKey key = new PgpMailExtractor(SmimeMailTest.SESSION).extractPublicKey(received);
		assertEquals(EKeySource.EMAIL, key.getKeySource());
		assertEquals(alice.pub().getPublicKey().getKeyID(), key.getKeyRing().getPublicKey().getKeyID());
		assertEquals(EnumSet.of(EValidationType.CAN_VALIDATE, EValidationType.SIGNATURE), validate(received));
	}

	@Test
	void tamperedMailFailsSignature() throws Exception {
		final MimeMessage msg = SmimeMailTest.mail();
		sign(msg);

		// The transfer is given two differing strings, and the expected set has CAN_VALIDATE
		// without SIGNATURE: the key was found, but the signature did not verify.
		assertEquals(EnumSet.of(EValidationType.CAN_VALIDATE),
				validate(SmimeMailTest.transfer(msg, "Hello Bob", "Hello Eve")));
	}

	@Test
	void decryptionWithoutTheRightKeyFails() throws Exception {
		final MimeMessage msg = SmimeMailTest.mail();
		encrypt(msg);

		final MimeMessage received = SmimeMailTest.transfer(msg, "", "");
		// The mail was encrypted only to bob, so none of alice's key IDs match and decryption
		// throws.
		final MessagingException e = assertThrows(MessagingException.class, () -> decrypt(received, alice));
		assertTrue(causeStartsWith(e, "Found no valid private key"), e.getMessage());
	}

	@Test
	void encryptedTextIsDecryptedWhole() throws Exception {
		// Encrypts the raw UTF-8 bytes to bob's public key with AES-256, then decrypts them with a
		// collection holding his secret ring and PASSWORD, and checks the text survives the round
		// trip.
		final byte[] encrypted = PgpUtil.encrypt("Hello Bob".getBytes(StandardCharsets.UTF_8),
				new PGPPublicKey[] { new PgpEncryptionKey(bob.pub(), "bob@example.org").getKey() },
				PGPEncryptedData.AES_256, true, true);

		assertEquals("Hello Bob",
				PgpUtil.decrypt(encrypted, new PGPSecretKeyRingCollection(List.of(bob.secret())), PASSWORD));
	}
}
