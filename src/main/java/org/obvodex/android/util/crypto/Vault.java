/*
 * Encrypts and decrypts byte buffers under a password, using a PBE-derived secret key and the
 * fixed IV of the instance. On encryption, getCipher and getKey build the cipher, and the
 * ciphertext is prefixed with HEADER, a version byte and a cipher selector byte. A native in-place
 * pass then transforms the buffer, and the version byte is shifted by the length mod 83. unwrap
 * undoes these steps in reverse order before decrypting. Ciphers and keys are cached per instance
 * under a SHA-1 digest of the algorithm name, the mode (ciphers only) and the password.
 */
package org.obvodex.android.util.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

import org.obvodex.android.jni.ObvodexLib;
import org.obvodex.android.util.codec.Codec;
import org.obvodex.android.util.codec.CodecException;

/**
 * Utility class for encrypting / decrypting buffers with a password, the encrypted buffers being obfuscated by native code.
 * 
 * Each instance of Vault has a fixed IV. The time for computing the keys and ciphers for encrypting / decrypting is reduced by caching them.
 * 
 *
 */

public class Vault {
	private static final byte[] HEADER = new byte [] {-83, -72, -76, -85, -66, -76, -85};
	
	private static final String PRIMARY_KEY_ALGORITHM;
	private static final String SECONDARY_KEY_ALGORITHM;
	
	private static final String PRIMARY_CIPHER;
	private static final String SECONDARY_CIPHER;
	
	static {
		// The algorithm names are resolved when the class loads; a CodecException becomes a
		// RuntimeException, which fails class initialization.
		try {
			PRIMARY_KEY_ALGORITHM = Codec.decodeToString("");

			SECONDARY_KEY_ALGORITHM =
					Codec.decodeToString(
						Codec.decodeToString(""));

			PRIMARY_CIPHER = Codec.decodeToString("");
			SECONDARY_CIPHER = Codec.decodeToString("");
		} catch (CodecException ex) {
			throw new RuntimeException("Internal error: " + ex.getMessage());
		}
			
		ObvodexLib.checkInitializer(Vault.class);
	}
	
	private byte[] iv = null;
	private byte[] saltBytes = null;
	
	/**
	 * Selects the salt scheme used in getKey; 0 throws there, and the constructor sets 2.
	 */
	private int saltAlgorithm = 0;
	/**
	 * Hashtable is synchronized, and a cached Cipher is reused because doFinal resets it to its
	 * initialized state with the same key and IV.
	 */
	private final Hashtable<String, Cipher> cipherCache = new Hashtable<String, Cipher>(4);
	private final Hashtable<String, SecretKey> keyCache = new Hashtable<String, SecretKey>(2);

	/**
	 * Creates an instance of Vault which uses a fixed IV. (here useful for not requiring the caller to play with the IV)
	 * @param iv IV
	 */
	
	public Vault(byte[] iv) {
		if (iv == null) {
			throw new IllegalArgumentException("Null IV.");
		}
		
		// The reference is kept as is, so later changes to the caller's array reach ciphers built
		// afterwards.
		if (iv.length != 16) {
			throw new IllegalArgumentException("Bad IV size: " + iv.length + ". Should be 16.");
		}
		
		this.iv = iv;
		saltAlgorithm = 2;
	}

	
	
	/**
	 * Combines the buffer length with its last, signed byte: a 100-byte buffer ending in 5 gives
	 * 21 - 5 = 16, and one ending in 30 gives -9.
	 */
	private static int computeOffset(byte[] buffer) {
		return buffer.length % 79 - buffer[buffer.length - 1];
	}

	private synchronized Cipher getCipher(int mode, byte cipherSeed, String password)
		throws InvalidAlgorithmParameterException
			, InvalidKeyException
			, NoSuchAlgorithmException
			, InvalidKeySpecException
			, NoSuchPaddingException {
		
		final String hashBase;
		
		// Only the selector bytes 0x49 and -0x2e are accepted; any other byte throws
		// IllegalArgumentException, which callers wrap in CryptoException.
		switch (cipherSeed) {
			case 0x49:
				hashBase = PRIMARY_CIPHER; break;
			
			case -0x2e:
				hashBase = SECONDARY_CIPHER; break;
				
			default:
				throw new IllegalArgumentException("Unknown mode.");
		}
		
		// Including the mode keeps the encrypt and decrypt ciphers for the same password apart in
		// the cache.
		final String key = Digests.digest(hashBase + mode + password, "SHA-1");
		
		Cipher cipher = cipherCache.get(key);
		
		if (cipher == null) {
			String algo = hashBase;
			cipher = Cipher.getInstance(algo);
			
			cipher.init(
				mode
				, getKey(cipherSeed, password)
				, new IvParameterSpec(iv));
			
			cipherCache.put(key, cipher);
		}
		
		return cipher;
	}

	private synchronized SecretKey getKey(byte cipherSeed, String password)
		throws NoSuchAlgorithmException
			, InvalidKeySpecException {
		
		final String hashBase;
		
		switch (cipherSeed) {
			case 0x49:
				hashBase = PRIMARY_KEY_ALGORITHM; break;
			
			case -0x2e:
				hashBase = SECONDARY_KEY_ALGORITHM; break;
				
			default:
				throw new IllegalArgumentException("Unknown mode.");
		}
		
		// The mode is not part of this key, so the encrypt and decrypt ciphers share one
		// SecretKey.
		String key = Digests.digest(hashBase + password, "SHA-1");
		SecretKey secret = keyCache.get(key);
		
		if (secret == null) {		
			final char[] charPassword = password.toCharArray();
			
			final byte[] salt;
			
			switch (saltAlgorithm) {
				case 0:
					throw new IllegalArgumentException("Salt algorithm not initialized.");
				
				case 1:
					salt = password.getBytes();
					break;
				
				case 2:
					// The salt depends only on the password, so a given password always yields the
					// same key.
					salt = Digests.digest(password, "SHA-1").getBytes();
					break;
					
				case 3:
					salt = Digests.digest(password, "MD5").getBytes();
					break;
					
				case 4:
					salt = deriveSalt(password);
					break;
					
				default:
					throw new IllegalArgumentException("Unknown salt algorithm.");
			}
			
			// PBKDF parameters: 1024 iterations, with a 256-bit key length.
			final PBEKeySpec pbSpec = new PBEKeySpec(charPassword, salt, 1024, 256);
			final SecretKeyFactory factory = SecretKeyFactory.getInstance(hashBase);
	
			secret = factory.generateSecret(pbSpec);
			keyCache.put(key, secret);
		}
		
		return secret;
	}
	
	/**
	 * Cycles both arrays to the longer length and adds them bytewise; password "ab" (97, 98) with
	 * saltBytes {1, 2, 3} gives {98, 100, 100}. An empty password makes i % 0 throw
	 * ArithmeticException.
	 */
	private byte[] deriveSalt(String password) {
		final byte[] passBytes = password.getBytes();
		final int len = Math.max(passBytes.length, saltBytes.length);
		final byte[] derivedBytes = new byte[len];
		
		for (int i = 0; i < derivedBytes.length; i++) {
			derivedBytes[i] = (byte) (passBytes[i % passBytes.length] + saltBytes[i % saltBytes.length]);
		}
		
		return derivedBytes;
	}
	
	private native void obfuscateBufferV0_internal(final byte[] data, final byte[] header, int offset);
	private native boolean unobfuscateBufferV0_internal(final byte[] data, final byte[] header, int offset);
	
	private byte[] unwrap(String password, byte[] data)
		throws CryptoException {
		
		/* Checking the header and the version */
		
		if (HEADER.length + 2 > data.length) {
			throw new CryptoException("Unknown format");
		}
		
		// Undoes the shift applied in encrypt: a 100-byte buffer stores 0x80 + 17, and subtracting
		// 100 % 83 = 17 gives 0x80 back.
		final byte version = (byte) (data[HEADER.length] - (data.length % 83));
		
		if (version != (byte) 0x80) {
			throw new CryptoException("Unknown version.");
		}
		
		/* Unobfuscation of the buffer, which also matches against the header */
		
		final int offset = computeOffset(data);
		
		// The length check above guarantees at least the header, version and selector bytes are
		// present before the native pass.
		if (!unobfuscateBufferV0_internal(data, HEADER, offset)) {
			throw new CryptoException("Unknown format");
		}
		
		/* Decrypting.*/
		
		try {
			// The selector is read after the native pass, and the ciphertext runs from index
			// HEADER.length + 2 to the end.
			return getCipher(Cipher.DECRYPT_MODE, data[HEADER.length + 1], password).doFinal(data, HEADER.length + 2, data.length - (HEADER.length + 2));
		} catch (Exception ex) {
			throw new CryptoException(ex);
		}
	}


	/**
	 * Decrypts the given base64-encoded buffer.
	 * @param password Password
	 * @param encodedBuffer Encoded buffer
	 * @return Decrypted buffer
	 * @throws CryptoException
	 */
	
	public final byte[] decrypt(String password, String encodedBuffer)
		throws CryptoException {
		
		try {
			// decrypt expects the encoded text form, whereas encrypt returns raw bytes, so its
			// output must be encoded before it can be passed back here.
			return unwrap(password, Codec.decode(encodedBuffer));
		} catch (CodecException ex) {
			throw new CryptoException(ex);
		}
	}
	
	/**
	 * Encrypts the given buffer
	 * @param password Password
	 * @param buffer Buffer to encrypt
	 * @return Encrypted (and obfuscated) buffer
	 * @throws CryptoException
	 */
	
	public final byte[] encrypt(String password, byte[] buffer)
		throws CryptoException {
		
		try {
		/* Encrypting and wrapping the buffer */
		
		final Cipher encoder = getCipher(Cipher.ENCRYPT_MODE, (byte) 0x49, password);
		
		byte[] bytes = encoder.doFinal(buffer);
		// Layout: HEADER, version byte, selector byte, ciphertext.
		byte[] wrapped = new byte [bytes.length + HEADER.length + 2];
		System.arraycopy(bytes, 0, wrapped, HEADER.length + 2, bytes.length);
		System.arraycopy(HEADER, 0, wrapped, 0, HEADER.length);
		
		wrapped[HEADER.length] = (byte) 0x80;
		wrapped[HEADER.length + 1] = (byte) 0x49;

		// Computed before the native pass, just as unwrap computes it before its reverse pass.
		final int offset = computeOffset(wrapped);

		/* Obfuscation */
		
		obfuscateBufferV0_internal(wrapped, HEADER, offset);
		
		
		// Applied after the native pass, matching unwrap, which removes the shift before its
		// reverse pass.
		wrapped[HEADER.length] += wrapped.length % 83;
		
		return wrapped;
		
		} catch (Exception ex) {
			// Every failure, including an IllegalArgumentException from an unknown selector,
			// reaches the caller as a CryptoException.
			throw new CryptoException(ex);
		}
	}
}
