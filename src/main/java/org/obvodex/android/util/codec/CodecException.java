package org.obvodex.android.util.codec;

/**
 * Generic base for all the exceptions which may occur during the decoding of a buffer.
 * These are sub-classed as checked exceptions.
 * 
 *
 */

public abstract class CodecException
		extends Exception {

}
