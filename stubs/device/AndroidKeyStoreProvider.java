/*
 * Stand-in for the device's security providers, which a phone has from boot and Robolectric lacks
 * (compiled with the tests and the start command only, never with src/main):
 * "AndroidKeyStore" keeps RSA key pairs by alias for the life of the process, and
 * "AndroidOpenSSL" is, as on Android, the platform's Conscrypt.
 */
package device;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.ProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.conscrypt.Conscrypt;

public final class AndroidKeyStoreProvider extends Provider {

	private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();

	private AndroidKeyStoreProvider() {
		super("AndroidKeyStore", "1.0", "Stand-in for the device's AndroidKeyStore");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyPairGenerator.RSA", Generator.class.getName());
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

		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}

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
				Certificate[] chain = { new PublicKeyCertificate(pair.getPublic()) };
				ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(), chain));
				return pair;
			} catch (GeneralSecurityException e) {
				throw new ProviderException(e);
			}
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
