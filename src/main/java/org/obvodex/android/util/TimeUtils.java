package org.obvodex.android.util;

public abstract class TimeUtils {
	
	/**
	 * Converts a time, without seconds, to a number of seconds, with seconds always set to 0
	 * 
	 * @param hours
	 * The number of hours
	 * @param minutes
	 * The number of minutes
	 * @return
	 * The integral number of seconds
	 */
	public static int toSeconds(final int hours, final int minutes) {
		// For example, 1 hour 30 minutes gives 5400. Nothing checks the range, so a very large
		// hour count overflows int.
		return (hours * 3600) + (minutes * 60) + 0;
	}

}
