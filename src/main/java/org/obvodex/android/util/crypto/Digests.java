package org.obvodex.android.util.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.obvodex.android.util.codec.Codec;

/**
 * Utility class for hash computation.
 * It takes care of encoding the output to Base64.
 * 
 *
 */

public abstract class Digests {
	/**
	 * Computes the hash value for the given string.
	 * @param str String to have the digest computed.
	 * @param hashAlg Parameter for the digest algorithm accepted by {@link java.security.MessageDigest#getInstance(String)}
	 * @return Base 64-encoded hash value
	 */
	
	public static String digest(String str, String hashAlg) {
		// getBytes uses the platform default charset, so the digest of non-ASCII text depends on
		// it.
		return digest(str.getBytes(), hashAlg);
	}
	
	private static String digest(final byte[] src, final String hashAlg) {
		MessageDigest alg = null;
		
		try {
			alg = MessageDigest.getInstance(hashAlg);
		} catch (NoSuchAlgorithmException ex) {
			// An unknown algorithm name becomes an unchecked exception.
			throw new RuntimeException(ex);
		}
		
		// Encoded with the non URL-safe Base64 of Codec.
		return Codec.encodeToString(alg.digest(src));
	}
}
