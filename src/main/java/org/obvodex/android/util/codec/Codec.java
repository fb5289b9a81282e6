package org.obvodex.android.util.codec;

import org.obvodex.android.jni.ObvodexLib;

/**
 * Utility class for encoding / decoding buffers with a given algorithm.
 * By default, this class implements a simple Base64 codec.
 * 
 *
 */

public abstract class Codec {
    static {
        // The library check runs first, ahead of the first native call made by this class.
        ObvodexLib.checkInitializer(Codec.class);
        initialize(FirstCodecException.class, SecondCodecException.class, ThirdCodecException.class);
    }
    
    /**
     * Hands the three exception classes to native code, which throws them as decoding errors.
     */
    private static native void initialize(
          Class<FirstCodecException> firstType
        , Class<SecondCodecException> secondType
        , Class<ThirdCodecException> thirdType);
    
    public static native byte[] decode(String encoded) throws CodecException;
    public static native byte[] decode(char c1, char c2, char c3, char c4);
    
    public static native String encode(byte[] buffer, boolean urlSafe);
    public static native char[] encode(byte b1);
    public static native char[] encode(byte b1, byte b2);
    public static native char[] encode(byte b1, byte b2, byte b3);
    
    /**
     * Decodes the given encoded string and converts the decoded bytes into a string.
     * @param encoded Encoded string
     * @return Decoded string.
     */
    
    public static String decodeToString(String encoded) throws CodecException {
        // Uses the platform default charset to turn the decoded bytes into a String.
        return new String(decode(encoded));
    }
    
    /**
     * Encodes a byte buffer into a string which can be manipulated more easily (being ASCII platform-independent).
     * @param buffer Byte buffer to encode
     * @return Encoded string
     */
    
    public static String encodeToString(byte[] buffer) {
        // Passes urlSafe as false, so the output never uses the URL-safe alphabet.
        return encode(buffer, false);
    }
}
