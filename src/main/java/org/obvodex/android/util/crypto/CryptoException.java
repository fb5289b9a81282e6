package org.obvodex.android.util.crypto;

/**
 * Generic exception thrown by the Vault class.
 * 
 *
 */

@SuppressWarnings("serial")
public final class CryptoException
		extends Exception {
	public CryptoException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Vault wraps every codec and cipher failure in this.
	 */
	public CryptoException(Throwable cause) {
		super(cause);
	}
}
