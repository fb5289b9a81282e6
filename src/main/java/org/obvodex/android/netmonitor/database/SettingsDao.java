/*
 * Keeps the static fields of Settings in a single row of the Settings table, with _id 1.
 * loadSettings copies that row into Settings, or calls setDefaults while the table is empty.
 * saveSettings writes every field back through replace, so each save overwrites the same row.
 * Booleans go in as integers and come back through flag, and the site-list order travels as a
 * plain string.
 */
package org.obvodex.android.netmonitor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.obvodex.android.netmonitor.helpers.Constants;
import org.obvodex.android.netmonitor.helpers.Settings;
import org.obvodex.android.util.db.TableAccess;

/**
 * Stores the fields of {@link Settings} in the one row of the Settings table.
 */
public final class SettingsDao extends TableAccess {

	public SettingsDao(final Context context) {
		super("Settings", new NetMonitorDatabase(context));
	}

	/**
	 * The factory values, those of {@link Constants} for the defaults of new sites.
	 */
	public static void setDefaults() {
		// 0 hours and 15 minutes: a new site is tested every 900 seconds by default.
		Settings.hour = Constants.DEFAULT_INTERVAL_VALUE;
		Settings.minute = Constants.DEFAULT_INTERVAL_UNIT;
		Settings.vibrate = Constants.DEFAULT_ALERT_ON_DOWN;
		Settings.flashLed = Constants.DEFAULT_ALERT_ON_UP;
		Settings.ring = Constants.DEFAULT_ALERT_ON_ERROR;
		Settings.notifyUnknown = Constants.DEFAULT_ALERT_ON_CHANGE;
		Settings.networkNotify = true;
		Settings.networkVibrate = false;
		Settings.networkFlashLed = false;
		Settings.networkRing = false;
		Settings.runInRoaming = false;
		Settings.autoStart = true;
		Settings.autoExport = false;
		// Enabled sites come first, then sites sorted by URL in ascending order; the value is used
		// as an SQL ORDER BY clause.
		Settings.orderBy = "monitor_enabled DESC,desc_url ASC";
	}

	/**
	 * Reads the stored settings into {@link Settings}, or the factory values while none are stored.
	 */
	public final void loadSettings() {
		final Cursor c = super.database.query("Settings", null, null, null, null, null, null);
		// Only the first row is read; an empty table means nothing was ever saved, so the factory
		// values apply.
		if (c.moveToFirst()) {
			Settings.hour = c.getInt(c.getColumnIndexOrThrow("hour"));
			Settings.minute = c.getInt(c.getColumnIndexOrThrow("minute"));
			Settings.vibrate = flag(c, "vibrate");
			Settings.flashLed = flag(c, "flashLed");
			Settings.ring = flag(c, "ring");
			Settings.notifyUnknown = flag(c, "notifyUnknown");
			Settings.networkNotify = flag(c, "networkNotify");
			Settings.networkVibrate = flag(c, "networkVibrate");
			Settings.networkFlashLed = flag(c, "networkFlashLed");
			Settings.networkRing = flag(c, "networkRing");
			Settings.runInRoaming = flag(c, "runInRoaming");
			Settings.autoStart = flag(c, "autoStart");
			Settings.autoExport = flag(c, "autoExport");
			Settings.orderBy = c.getString(c.getColumnIndexOrThrow("orderBy"));
		} else {
			setDefaults();
		}
		c.close();
	}

	public final void saveSettings() {
		final ContentValues values = new ContentValues();
		// The fixed key makes replace drop the earlier row before inserting, so saving again never
		// adds a second row.
		values.put("_id", 1);
		values.put("hour", Settings.hour);
		values.put("minute", Settings.minute);
		values.put("vibrate", Settings.vibrate);
		values.put("flashLed", Settings.flashLed);
		values.put("ring", Settings.ring);
		values.put("notifyUnknown", Settings.notifyUnknown);
		values.put("networkNotify", Settings.networkNotify);
		values.put("networkVibrate", Settings.networkVibrate);
		values.put("networkFlashLed", Settings.networkFlashLed);
		values.put("networkRing", Settings.networkRing);
		values.put("runInRoaming", Settings.runInRoaming);
		values.put("autoStart", Settings.autoStart);
		values.put("autoExport", Settings.autoExport);
		values.put("orderBy", Settings.orderBy);
		super.database.replace("Settings", null, values);
	}

	/**
	 * Any nonzero stored value reads as true.
	 */
	private static boolean flag(final Cursor c, final String column) {
		return c.getInt(c.getColumnIndexOrThrow(column)) != 0;
	}
}
