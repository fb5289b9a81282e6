package org.obvodex.android.util.concurrent;

/**
 * Public class for the storage of a non-final value, still keeping the holder final in the caller code.<br />
 * Synchronize on the instance of the holder before interaction.
 * 
 *
 * @param <T> Type of the encapsulated value
 */

public final class Holder<T> {
	/** Public property of the encapsulated reference. **/
	public T value;
}
