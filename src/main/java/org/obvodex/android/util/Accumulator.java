/*
 * Declares a per-instance count and a native routine taking the current count and a byte range;
 * loading the class first calls ObvodexLib.checkInitializer.
 */
package org.obvodex.android.util;

import org.obvodex.android.jni.ObvodexLib;

public class Accumulator {
	
	static {
		ObvodexLib.checkInitializer(Accumulator.class);
	}
	
	private int count = 0;
	
	private Accumulator() {
		super();
	}
	
	private static native int accumulate_internal(final int currentCount, final byte[] values, final int offset, final int length);
}
