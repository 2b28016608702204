package com.mellano.keymanager;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

/**
 * This helper class makes the job a bit simpler
 */
public class EncryptionUtils {

	public static final String ANDROID_KEYSTORE = "AndroidKeyStore";
	private static final String ALIAS = "imoc";

	// only need to use the one reference to the store
	private static KeyStore sStore;

	/**
	 * Loaded once and reused. Any failure to open the Android keystore surfaces as a
	 * RuntimeException.
	 */
	private static KeyStore getStore() {
		if (sStore == null) {			
			try {
				sStore = KeyStore.getInstance(ANDROID_KEYSTORE);
				sStore.load(null);		
			} catch (Exception e) {
				throw new RuntimeException("Unable to open key store", e);
			}
		}
		return sStore;
	}

	/**
	 * Generate a new RSA key pair entry in the Android Keystore by using the
	 * KeyPairGenerator API, valid for ten years.
	 */
	private static void generateNewKey(Context context) throws Exception {

		// Valid from now for ten years. The alias is shared with
		// com.mellano.cookiemanager.EncryptionUtils, so within one app both classes use the same
		// key pair.
		Calendar start = Calendar.getInstance();
		Calendar end = Calendar.getInstance();
		end.add(Calendar.YEAR, 10);
		KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
				.setAlias(ALIAS)
				.setSubject(new X500Principal(String.format("CN=%s, OU=%s",
						ALIAS, context.getPackageName())))
				.setSerialNumber(BigInteger.TEN).setStartDate(start.getTime())
				.setEndDate(end.getTime()).build();
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA",ANDROID_KEYSTORE);
		kpg.initialize(spec);
		kpg.generateKeyPair();

	}

	/**
	 * Helper method to decode a previously RSA encrypted data
	 * 
	 * @param dataToDecode
	 *            A piece of previously encrypted data
	 * @return Decoded plain text string
	 * @throws Exception
	 *             Throws common exception in case of any error
	 */
	public static String decode(final String dataToDecode) throws Exception {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, getPrivateKey());
			// Base64 text back to bytes, then each 256-byte block of a 2048-bit key is decrypted
			// on its own.
			return new String(doFinalByBlock(cipher, Base64.decode(dataToDecode,Base64.DEFAULT), 0));		
	}

	/**
	 * Helper method to encode plain text data with the stored RSA key
	 * 
	 * @param dataToEncrypt
	 *            A piece of data to encrypt
	 * @return Encoded data
	 * @throws Exception
	 *             Throws common exception in case of any error
	 */
	public static String encode(final String dataToEncrypt) throws Exception {
		// Encryption names the "AndroidOpenSSL" provider; decryption lets the platform choose.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding","AndroidOpenSSL");
		cipher.init(Cipher.ENCRYPT_MODE, getPublicKey());
		// UTF-8 input is split into blocks of the modulus length less 11 padding bytes.
		return Base64.encodeToString(doFinalByBlock(cipher, dataToEncrypt.getBytes("UTF-8"), 11), Base64.DEFAULT);
	}

	/**
	 * RSA takes at most one block of the key's size per call: run the data through the cipher block by block,
	 * each block the key's size less the given overhead (11 bytes of padding when encrypting)
	 */
	private static byte[] doFinalByBlock(Cipher cipher, byte[] data, int overhead) throws Exception {
		// Byte length of the modulus less overhead, e.g. 256 - 11 = 245 for encryption with a
		// 2048-bit key.
		int blockSize = (getPublicKey().getModulus().bitLength() + 7) / 8 - overhead;
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		int offset = 0;
		// Always at least one pass, so empty input still produces one block.
		do {
			result.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
			offset += blockSize;
		} while (offset < data.length);
		return result.toByteArray();
	}

	/**
	 * Retrieve the public key
	 */
	private static RSAPublicKey getPublicKey() throws Exception {
		// getEntry returns null until init has generated the key, and this line then throws.
		KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) getStore().getEntry(ALIAS,null);
		return (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();
	}

	/**
	 * Retrieve the private key
	 */
	private static PrivateKey getPrivateKey() throws Exception {
		KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) getStore().getEntry(ALIAS,null);
		return privateKeyEntry.getPrivateKey();
	}

	/**
	 * Call before any encode or decode. Keeps an existing private-key entry and regenerates only
	 * when it is missing or of another kind.
	 */
	public static void init(Context ctx) {

		final KeyStore store = getStore();

		try {
			KeyStore.Entry entry = store.getEntry(ALIAS, null);

			if (entry == null) {
				EncryptionUtils.generateNewKey(ctx);
			} else if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
				// delete this key and generate a new one
				store.deleteEntry(ALIAS);
				EncryptionUtils.generateNewKey(ctx);
			}
		} catch (Exception e) {
			throw new RuntimeException("Unable to initialize encryption", e);
		}
	}
}
