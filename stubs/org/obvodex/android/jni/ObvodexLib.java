package org.obvodex.android.jni;

import android.content.Context;

/**
 * Stand-in for the loader of the maker's native library, which is not available here. It loads
 * nothing: the native methods of Codec, HexCodec, Accumulator and Vault stay unbound, so a call to
 * one of them throws UnsatisfiedLinkError.
 */
public final class ObvodexLib {

	private ObvodexLib() {
	}

	public static void initialize(final Context context) {
	}

	public static void checkInitializer(final Class<?> caller) {
	}
}
