package org.obvodex.android.util.codec;

/**
 * Decoding error thrown by the native code imported by Codec.
 * 
 *
 */

public class SecondCodecException
		extends CodecException {

}
