package net.brilara.cryptography.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import net.brilara.thirdparty.org.bouncycastle.bcpg.ArmoredOutputStream;
import net.brilara.thirdparty.org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBox;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.bc.BcKeyBox;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPCompressedData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPEncryptedData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPEncryptedDataList;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPLiteralData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPObjectFactory;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPOnePassSignatureList;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPrivateKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureList;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

/**
 * Helpers for OpenPGP key loading, encryption and decryption using the bundled BouncyCastle
 * classes.
 */
public class PgpUtil {

	/**
	 * Gets a public key collection from a key file content.
	 * 
	 * @param content
	 *            Content of the file.
	 * @return The public key collection.
	 * @throws IOException
	 * @throws PGPException
	 */
	public static final PGPPublicKeyRingCollection getPublicCollection(byte[] content)
			throws IOException, PGPException {

		// getDecoderStream detects ASCII armor, so armored and binary key files are both accepted.
		try (InputStream decoderStream = PGPUtil.getDecoderStream(new ByteArrayInputStream(content))) {
			return new PGPPublicKeyRingCollection(decoderStream, new BcKeyFingerprintCalculator());
		}
	}

	/**
	 * Loads a public key out of a key file content.
	 * 
	 * @param content
	 *            Content of the key file.
	 * @param keyId
	 *            ID of the key.
	 * @return The public key.
	 * @throws IOException
	 * @throws PGPException
	 */
	public static final PGPPublicKey getPublicKey(byte[] content, long keyId)
			throws IOException, PGPException {

		PGPPublicKeyRingCollection collection = getPublicCollection(content);
		// The collection returns null when it holds no key with this ID.
		return collection.getPublicKey(keyId);
	}

	/**
	 * Encrypts a MimeMessage with a public key.
	 * 
	 * @param msg
	 *            Message to encrypt.
	 * @param publicKey
	 *            Key to use for encrypting.
	 * @return The encrypted message.
	 * @throws IOException
	 * @throws PGPException
	 * @throws MessagingException
	 */
	public static final byte[] encrypt(MimeMessage msg, PGPPublicKey publicKey)
			throws IOException, PGPException, MessagingException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The whole message, headers included, is serialised and encrypted as text.
		msg.writeTo(baos);

		// Defaults: AES-256, ASCII armored, ZIP compressed.
		return encrypt(baos.toByteArray(),
				new PGPPublicKey[] { publicKey },
				PGPEncryptedData.AES_256,
				true,
				true);
	}

	/**
	 * Encrypts a message with the given public keys.
	 * 
	 * @param data
	 *            Message to encrypt.
	 * @param publicKeys
	 *            Keys to use for encrypting; each of them can decrypt the result.
	 * @param algorithm
	 *            algorithm to use.
	 * @param acsiiArmored
	 *            Switch whether ASCII armoring is activated.
	 * @param zip
	 *            Switch whether the message should be compressed.
	 * @return The encrypted message.
	 * @throws IOException
	 * @throws PGPException
	 */
	public static final byte[] encrypt(byte[] data,
			PGPPublicKey[] publicKeys,
			int algorithm,
			boolean acsiiArmored,
			boolean zip) throws IOException, PGPException {

		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

		OutputStream out = null;
		if (acsiiArmored) {
			out = new ArmoredOutputStream(byteOut);
		} else {
			out = byteOut;
		}

		BcPGPDataEncryptorBuilder encBuilder = new BcPGPDataEncryptorBuilder(algorithm);

		// Adds a modification detection packet, which decrypt checks with verify().
		encBuilder.setWithIntegrityPacket(true);

		PGPEncryptedDataGenerator encDataGen = new PGPEncryptedDataGenerator(encBuilder);
		for (PGPPublicKey publicKey : publicKeys) {
			encDataGen.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(publicKey));
		}

		// With a buffer, packets are written in partial-length form, so the total length need not
		// be known ahead. Here 1 << 16 = 65,536 bytes.
		OutputStream encDataGenOut = encDataGen.open(out, new byte[1 << 16]);

		if (zip) {

			PGPCompressedDataGenerator comDataGen = new PGPCompressedDataGenerator(
					PGPCompressedData.ZIP);
			OutputStream comDataOut = comDataGen.open(encDataGenOut);

			PGPLiteralDataGenerator lDataGen = new PGPLiteralDataGenerator();
			// Literal packet marked binary, with the console file name and the current time; the
			// 1024-byte buffer again gives partial-length packets.
			OutputStream lDataOut = lDataGen.open(comDataOut,
					PGPLiteralData.BINARY,
					PGPLiteralData.CONSOLE,
					PGPLiteralData.NOW,
					new byte[1024]);

			lDataOut.write(data);

			// Close innermost first: literal, then compressed, then encrypted, then armor. Each
			// close writes the trailing data of its layer, so another order leaves truncated
			// packets.
			lDataOut.close();
			comDataGen.close();

		} else {

			PGPLiteralDataGenerator lDataGen = new PGPLiteralDataGenerator();
			OutputStream lDataOut = lDataGen.open(encDataGenOut,
					PGPLiteralData.BINARY,
					PGPLiteralData.CONSOLE,
					PGPLiteralData.NOW,
					new byte[1024]);
			lDataOut.write(data);

			lDataOut.close();
		}

		encDataGenOut.close();
		// Closing the armored stream writes the armor footer; byteOut must only be read after
		// this.
		out.close();

		return byteOut.toByteArray();
	}

	/**
	 * Decrypts a message.
	 * 
	 * @param encryptedMessage
	 *            Encrypted message.
	 * @param pgpSecretKeyRingCollection
	 *            Key ring to use for decryption.
	 * @param keyPassword
	 *            Password of the key.
	 * @return The plain message.
	 * @throws IOException
	 * @throws PGPException
	 */
	public static final String decrypt(byte[] encryptedMessage,
			PGPSecretKeyRingCollection pgpSecretKeyRingCollection,
			char[] keyPassword) throws IOException, PGPException {

		InputStream decIn = PGPUtil.getDecoderStream(new ByteArrayInputStream(encryptedMessage));

		BcKeyFingerprintCalculator fingerPrintCalculator = new BcKeyFingerprintCalculator();
		PGPObjectFactory pgpFactory = new PGPObjectFactory(decIn, fingerPrintCalculator);

		PGPEncryptedDataList encDataList;
		Object obj = pgpFactory.nextObject();

		// The first object might be a marker packet
		if (obj instanceof PGPEncryptedDataList) {
			encDataList = (PGPEncryptedDataList) obj;
		} else {
			encDataList = (PGPEncryptedDataList) pgpFactory.nextObject();
		}

		PGPPrivateKey privateKey = null;
		PGPPublicKeyEncryptedData encData = null;
		Iterator<PGPEncryptedData> encDataIter = encDataList.getEncryptedDataObjects();

		// Stops at the first encrypted-data packet whose key ID is in the ring, and encData keeps
		// that packet for decrypting. A wrong password makes extractPrivateKey throw PGPException.
		while (privateKey == null && encDataIter.hasNext()) {
			encData = (PGPPublicKeyEncryptedData) encDataIter.next();

			PGPSecretKey secretKey = pgpSecretKeyRingCollection
					.getSecretKey(encData.getKeyID());

			if (secretKey != null) {
				privateKey = secretKey.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(
						new BcPGPDigestCalculatorProvider()).build(keyPassword));
			}
		}

		if (privateKey == null) {
			// No matching secret key is reported as IllegalArgumentException, not PGPException.
			throw new IllegalArgumentException("Secret key for message not found.");
		}

		BcPublicKeyDataDecryptorFactory decFactory = new BcPublicKeyDataDecryptorFactory(privateKey);
		InputStream encDataIn = encData.getDataStream(decFactory);
		PGPObjectFactory objFact = new PGPObjectFactory(encDataIn, fingerPrintCalculator);

		Object message = objFact.nextObject();

		// Only one compression layer is unwrapped.
		if (message instanceof PGPCompressedData) {
			PGPCompressedData compressedData = (PGPCompressedData) message;
			PGPObjectFactory compressedFact = new PGPObjectFactory(compressedData.getDataStream(),
					fingerPrintCalculator);

			message = compressedFact.nextObject();
		}

		int ch;
		if (message instanceof PGPLiteralData) {

			PGPLiteralData literalData = (PGPLiteralData) message;
			InputStream literalDataIn = literalData.getInputStream();
			ByteArrayOutputStream decOut = new ByteArrayOutputStream();

			// The plaintext is decoded as UTF-8, matching the encoding used by encrypt.
			while ((ch = literalDataIn.read()) >= 0) {
				decOut.write(ch);
			}

			// The check reads to the end of the data, so it comes after the plaintext is read. A
			// failed check throws before any plaintext is returned. Packets without integrity
			// protection are not checked.
			if (encData.isIntegrityProtected()) {
				if (!encData.verify()) {
					throw new PGPException("Message failed integrity check.");
				}
			}

			return decOut.toString("UTF-8");

		} else if (message instanceof PGPOnePassSignatureList) {

			// Signed content is rejected; only literal data, compressed or not, is returned.
			throw new PGPException("Encrypted message contains a signed message - not literal data.");

		} else {
			throw new PGPException("Message is not a simple encrypted file - type unknown: " + message);
		}
	}

	/**
	 * Gets the upper hex format of the key ID.
	 * 
	 * @param key
	 *            Key to get ID of.
	 * @return The key ID.
	 */
	public static final String getPrettyId(PGPPublicKey key) {
		if (key == null) {
			return null;
		} else {
			// toHexString drops leading zeros, so key ID 0x0A1B2C3D4E5F6071 becomes
			// "A1B2C3D4E5F6071" (15 digits). Negative IDs print as unsigned.
			return Long.toHexString(key.getKeyID()).toUpperCase();
		}
	}

	/**
	 * Gets the upper hex format of the key ID.
	 */
	public static final String getPrettyId(PGPSecretKey key) {
		return key == null ? null : getPrettyId(key.getKeyID());
	}

	/**
	 * Gets the upper hex format of the key ID.
	 */
	public static final String getPrettyId(long keyId) {
		return Long.toHexString(keyId).toUpperCase();
	}

	/**
	 * Reads all public key rings (armored or binary).
	 */
	public static final PGPPublicKeyRingCollection loadPublicKeys(InputStream in) throws IOException, PGPException {
		return new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(in), new BcKeyFingerprintCalculator());
	}

	/**
	 * Reads all secret key rings (armored or binary).
	 */
	public static final PGPSecretKeyRingCollection loadSecretKeys(InputStream in) throws IOException, PGPException {
		return new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(in), new BcKeyFingerprintCalculator());
	}

	/**
	 * Reads the first public key ring (armored or binary).
	 *
	 * @return The key ring, or <code>null</code> if the stream holds none.
	 */
	public static final PGPPublicKeyRing loadPublicKey(InputStream in) throws IOException {
		PGPObjectFactory factory = new PGPObjectFactory(PGPUtil.getDecoderStream(in), new BcKeyFingerprintCalculator());
		for (Object obj : factory) {
			if (obj instanceof PGPPublicKeyRing) {
				return (PGPPublicKeyRing) obj;
			}
		}
		return null;
	}

	/**
	 * Reads a GnuPG key box (<code>pubring.kbx</code>).
	 */
	public static final KeyBox loadKeyBox(InputStream in) throws IOException {
		return new BcKeyBox(in);
	}

	/**
	 * Gets the first key ring whose master key has a user ID containing the email (case
	 * insensitive).
	 *
	 * @return The key ring, or <code>null</code> if none matches.
	 */
	public static final PGPPublicKeyRing getKeysForEmail(PGPPublicKeyRingCollection collection, String email) {
		if (collection == null || email == null) {
			return null;
		}
		for (PGPPublicKeyRing ring : collection) {
			if (isKeyForEmail(ring.getPublicKey(), email)) {
				return ring;
			}
		}
		return null;
	}

	/**
	 * Gets the first secret key ring whose master key has a user ID containing the email (case
	 * insensitive).
	 *
	 * @return The key ring, or <code>null</code> if none matches.
	 */
	public static final PGPSecretKeyRing getKeysForEmail(PGPSecretKeyRingCollection collection, String email) {
		if (collection == null || email == null) {
			return null;
		}
		for (PGPSecretKeyRing ring : collection) {
			if (isKeyForEmail(ring.getPublicKey(), email)) {
				return ring;
			}
		}
		return null;
	}

	/**
	 * @return <code>true</code> if the key is a master key with a user ID whose address, the part
	 *         in angle brackets or else the whole ID, is the email (case insensitive).
	 */
	public static final boolean isKeyForEmail(PGPPublicKey key, String email) {
		if (key == null || !key.isMasterKey()) {
			return false;
		}
		for (Iterator<String> iter = key.getUserIDs(); iter.hasNext();) {
			String userId = iter.next();
			int start = userId.lastIndexOf('<');
			int end = userId.lastIndexOf('>');
			String address = start >= 0 && end > start ? userId.substring(start + 1, end) : userId;
			if (address.trim().equalsIgnoreCase(email.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the name of a symmetric key algorithm, e.g. "AES" for 7.
	 */
	public static final String getSymmetricCipherName(int algorithm) {
		String name = PGPUtil.getSymmetricCipherName(algorithm);
		return name == null ? String.valueOf(algorithm) : name;
	}

	/**
	 * Gets the symmetric key algorithms the master key of the ring prefers, from its
	 * self-signatures.
	 *
	 * @return The algorithms in order of preference; empty if none are given.
	 */
	public static final int[] getPreferredSymmetricKeyAlgorithms(PGPPublicKeyRing ring) {
		PGPPublicKey masterKey = ring == null ? null : ring.getPublicKey();
		if (masterKey == null) {
			return new int[0];
		}
		for (Iterator<PGPSignature> iter = masterKey.getSignatures(); iter.hasNext();) {
			PGPSignature signature = iter.next();
			PGPSignatureSubpacketVector packets = signature.getHashedSubPackets();
			if (packets != null && signature.getKeyID() == masterKey.getKeyID()
					&& packets.getPreferredSymmetricAlgorithms() != null) {
				return packets.getPreferredSymmetricAlgorithms();
			}
		}
		return new int[0];
	}

	/**
	 * AES, Twofish and Camellia are supported for encryption.
	 */
	public static final boolean isSupportedSymmetricKeyAlgorithm(int algorithm) {
		switch (algorithm) {
		case SymmetricKeyAlgorithmTags.AES_128:
		case SymmetricKeyAlgorithmTags.AES_192:
		case SymmetricKeyAlgorithmTags.AES_256:
		case SymmetricKeyAlgorithmTags.TWOFISH:
		case SymmetricKeyAlgorithmTags.CAMELLIA_128:
		case SymmetricKeyAlgorithmTags.CAMELLIA_192:
		case SymmetricKeyAlgorithmTags.CAMELLIA_256:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Creates a detached signature of the data.
	 *
	 * @param hashAlgorithm
	 *            OpenPGP hash algorithm ID, e.g. 8 for SHA-256.
	 * @throws PGPException
	 *             Also when the password is wrong.
	 */
	public static final byte[] sign(byte[] data, PGPSecretKey secretKey, char[] password, int hashAlgorithm,
			boolean armored) throws IOException, PGPException {
		PGPPrivateKey privateKey = secretKey.extractPrivateKey(
				new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(password));
		PGPSignatureGenerator generator = new PGPSignatureGenerator(
				new BcPGPContentSignerBuilder(secretKey.getPublicKey().getAlgorithm(), hashAlgorithm),
				secretKey.getPublicKey());
		generator.init(PGPSignature.BINARY_DOCUMENT, privateKey);
		generator.update(data);

		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		OutputStream out = armored ? new ArmoredOutputStream(byteOut) : byteOut;
		generator.generate().encode(out);
		out.close();
		return byteOut.toByteArray();
	}

	/**
	 * Verifies a detached signature (armored or binary) made by the given key.
	 *
	 * @return <code>true</code> if a signature of the key matches the data.
	 */
	public static final boolean verify(byte[] data, byte[] signature, PGPPublicKey publicKey)
			throws IOException, PGPException {
		PGPObjectFactory factory = new PGPObjectFactory(PGPUtil.getDecoderStream(new ByteArrayInputStream(signature)),
				new BcKeyFingerprintCalculator());
		Object obj = factory.nextObject();
		if (obj instanceof PGPCompressedData) {
			factory = new PGPObjectFactory(((PGPCompressedData) obj).getDataStream(), new BcKeyFingerprintCalculator());
			obj = factory.nextObject();
		}
		if (!(obj instanceof PGPSignatureList)) {
			throw new PGPException("Data is no PGP signature: " + obj);
		}
		for (PGPSignature sig : (PGPSignatureList) obj) {
			if (sig.getKeyID() != publicKey.getKeyID()) {
				continue;
			}
			sig.init(new BcPGPContentVerifierBuilderProvider(), publicKey);
			sig.update(data);
			if (sig.verify()) {
				return true;
			}
		}
		return false;
	}

}
