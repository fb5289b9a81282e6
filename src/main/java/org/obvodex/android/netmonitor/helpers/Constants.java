package org.obvodex.android.netmonitor.helpers;

/**
 * Fixed values of the monitors and factory defaults of a new site.
 */
public final class Constants {
	/** Longest sleep of a monitor thread between two countdown refreshes. */
	public static final long MAX_SLEEP_MILLIS = 1000;

	/** Default interval of a new site: DEFAULT_INTERVAL_VALUE hours and DEFAULT_INTERVAL_UNIT minutes. */
	public static final int DEFAULT_INTERVAL_VALUE = 0;
	/**
	 * 0 hours and 15 minutes means a new site is tested every 900 seconds.
	 */
	public static final int DEFAULT_INTERVAL_UNIT = 15;

	/** Default alerts of a new site: vibrate, flash LED, ring, notify unknown status. */
	public static final boolean DEFAULT_ALERT_ON_DOWN = true;
	public static final boolean DEFAULT_ALERT_ON_UP = true;
	public static final boolean DEFAULT_ALERT_ON_ERROR = false;
	public static final boolean DEFAULT_ALERT_ON_CHANGE = false;

	private Constants() {
	}
}
