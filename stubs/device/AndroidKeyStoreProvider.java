/*
 * Stand-in for the device's security providers, which a phone has from boot and Robolectric lacks
 * (compiled with the tests and the start command only, never with src/main):
 * "AndroidKeyStore" keeps RSA key pairs by alias for the life of the process; as from Android 6 on, it hands
 * out each private key as a PrivateKey that is no RSAPrivateKey, which only its own RSA cipher takes, and
 * "AndroidOpenSSL" is, as on Android, the platform's Conscrypt.
 */
package device;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.ProviderException;
import java.security.Provider;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;

import org.conscrypt.Conscrypt;

public final class AndroidKeyStoreProvider extends Provider {

	private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();

	private AndroidKeyStoreProvider() {
		super("AndroidKeyStore", "1.0", "Stand-in for the device's AndroidKeyStore");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyPairGenerator.RSA", Generator.class.getName());
		put("Cipher.RSA/ECB/PKCS1Padding", KeyStoreCipher.class.getName());
	}

	/** Installs "AndroidKeyStore" and "AndroidOpenSSL", as the device has them from boot. */
	public static void install() {
		if (Security.getProvider("AndroidKeyStore") == null) {
			Security.addProvider(new AndroidKeyStoreProvider());
			Security.addProvider(Conscrypt.newProvider("AndroidOpenSSL"));
		}
	}

	public static final class Store extends KeyStoreSpi {
		@Override
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
			return ENTRIES.get(alias);
		}

		@Override
		public void engineDeleteEntry(String alias) {
			ENTRIES.remove(alias);
		}

		/**
		 * Ignores both arguments in this stub, whereas the device's AndroidKeyStore throws when
		 * given a non-null stream.
		 */
		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}

		/**
		 * This stub throws for containsAlias, getKey, aliases, size and the other lookups below,
		 * which the device's store answers; only getEntry and deleteEntry work here.
		 */
		@Override
		public boolean engineContainsAlias(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Enumeration<String> engineAliases() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int engineSize() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}

	/** Generates a real RSA key pair and keeps it under the spec's alias. */
	public static final class Generator extends KeyPairGeneratorSpi {
		private KeyPairGeneratorSpec spec;

		/**
		 * Takes only the older KeyPairGeneratorSpec here, while the device's generator also
		 * accepts a KeyGenParameterSpec.
		 */
		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			if (!(params instanceof KeyPairGeneratorSpec))
				throw new InvalidAlgorithmParameterException("KeyPairGeneratorSpec required");
			spec = (KeyPairGeneratorSpec) params;
		}

		@Override
		public void initialize(int keySize, SecureRandom random) {
			throw new UnsupportedOperationException();
		}

		@Override
		public KeyPair generateKeyPair() {
			try {
				KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
				rsa.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
				KeyPair pair = rsa.generateKeyPair();
				PrivateKey privateKey = new KeyStorePrivateKey(pair.getPrivate());
				Certificate[] chain = { new PublicKeyCertificate(pair.getPublic()) };
				ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(privateKey, chain));
				return new KeyPair(pair.getPublic(), privateKey);
			} catch (GeneralSecurityException e) {
				throw new ProviderException(e);
			}
		}
	}

	/** A private key as the device's key store hands it out: no RSAPrivateKey, and its material stays inside. */
	private static final class KeyStorePrivateKey implements PrivateKey {
		private final PrivateKey key;

		KeyStorePrivateKey(PrivateKey key) {
			this.key = key;
		}

		@Override
		public String getAlgorithm() {
			return key.getAlgorithm();
		}

		@Override
		public String getFormat() {
			return null;
		}

		@Override
		public byte[] getEncoded() {
			return null;
		}
	}

	/** The key store's RSA cipher, the one that takes its private keys, which the platform's ciphers refuse. */
	public static final class KeyStoreCipher extends CipherSpi {
		private final Cipher cipher;

		public KeyStoreCipher() throws GeneralSecurityException {
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		}

		@Override
		protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
			if (!(key instanceof KeyStorePrivateKey))
				throw new InvalidKeyException("Not a key of the key store");
			cipher.init(opmode, ((KeyStorePrivateKey) key).key, random);
		}

		@Override
		protected byte[] engineDoFinal(byte[] input, int offset, int length) throws IllegalBlockSizeException, BadPaddingException {
			return cipher.doFinal(input, offset, length);
		}

		@Override
		protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected void engineSetMode(String mode) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected void engineSetPadding(String padding) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int engineGetBlockSize() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int engineGetOutputSize(int inputLen) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected byte[] engineGetIV() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected AlgorithmParameters engineGetParameters() {
			throw new UnsupportedOperationException();
		}

		/**
		 * update throws in this stub, so only single doFinal calls work; the device's cipher also
		 * takes input through update calls.
		 */
		@Override
		protected byte[] engineUpdate(byte[] input, int offset, int length) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int engineUpdate(byte[] input, int inputOffset, int length, byte[] output, int outputOffset) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int engineDoFinal(byte[] input, int inputOffset, int length, byte[] output, int outputOffset) {
			throw new UnsupportedOperationException();
		}
	}

	/** The certificate the key store keeps beside a private key: it carries the public key. */
	private static final class PublicKeyCertificate extends Certificate {
		private final PublicKey key;

		PublicKeyCertificate(PublicKey key) {
			super("X.509");
			this.key = key;
		}

		@Override
		public PublicKey getPublicKey() {
			return key;
		}

		/**
		 * This certificate cannot be encoded or verified, unlike the self-signed X.509 certificate
		 * the device stores with each generated key pair.
		 */
		@Override
		public byte[] getEncoded() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void verify(PublicKey key) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void verify(PublicKey key, String sigProvider) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String toString() {
			return "certificate of " + key;
		}
	}
}
