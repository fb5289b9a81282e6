package org.obvodex.android.util;

import org.obvodex.android.jni.ObvodexLib;

public abstract class HexCodec {
	
	static { 
		// Checks the native library setup before either native method can be used.
		ObvodexLib.checkInitializer(HexCodec.class);
	}

	/**
	 * Converts an array of binary bytes to his hexadecimal content representation
	 * 
	 * @param data
	 * The data to encode
	 * @return
	 * The hexadecimal string representing the same information
	 */
	public static native String toHex(final byte[] data);
	
	/**
	 * Converts an hexadecimal representation of binary contents to an array of bytes
	 * 
	 * @param data
	 * The hexadecimal string to decode
	 * @return
	 * The array of bytes represented by the hexadecimal string
	 */
	public static native byte[] toByte(final String data);
}
