package org.obvodex.android.netmonitor.helpers;

import org.obvodex.android.netmonitor.database.SettingsDao;

/**
 * The settings in memory: the settings screen writes them, SettingsDao stores and loads them.
 */
public final class Settings {
	/** Schedule of a new site: hours and minutes between two tests. */
	public static int hour;
	/**
	 * A new site's interval in seconds is hour * 3600 + minute * 60, so 1 and 30 give 5400.
	 */
	public static int minute;

	/** Alerts of a new site. */
	public static boolean vibrate;
	public static boolean flashLed;
	public static boolean ring;
	public static boolean notifyUnknown;

	/** Notification of network changes, and its alerts. */
	public static boolean networkNotify;
	public static boolean networkVibrate;
	public static boolean networkFlashLed;
	public static boolean networkRing;

	public static boolean runInRoaming;
	public static boolean autoStart;
	public static boolean autoExport;

	/** ORDER BY clause of the site list. */
	public static String orderBy;

	static {
		// Sets factory values before any load, so a read before loadSettings sees them instead of
		// zeros and a null orderBy.
		SettingsDao.setDefaults();
	}

	private Settings() {
	}
}
