/*
 * Supplies the SQL that creates the app's SQLite tables Sites, Logs and Settings through the
 * SchemaProvider interface. getCreateStatements returns the three CREATE statements as an array,
 * with Sites listed before Logs, whose foreign key points at Sites' _id.
 */
package org.obvodex.android.netmonitor.database;

import android.provider.BaseColumns;
import org.obvodex.android.util.db.SchemaProvider;

final class DatabaseSchema implements SchemaProvider {
	/**
	 * Implementing BaseColumns gives this class the standard _ID constant, which matches the [_id]
	 * column created below.
	 */
	public final static class SitesTable implements BaseColumns {
		/**
		 * The UNIQUE constraint on desc_url makes inserting a second site with the same URL fail.
		 * The alert and enabled flags are INTEGER columns because SQLite has no boolean type.
		 */
		public static String getCreateSql() {
			return
				"CREATE TABLE [Sites] (\n" +
				"[_id] INTEGER PRIMARY KEY NOT NULL,\n" +
				"[desc_url] VARCHAR(255) UNIQUE NOT NULL,\n" +
				"[login] VARCHAR(255) NULL,\n" +
				"[password] VARCHAR(255) NULL,\n" +
				"[interval_seconds] INTEGER NOT NULL,\n" +
				"[alert_on_down] INTEGER NOT NULL,\n" +
				"[alert_on_up] INTEGER NOT NULL,\n" +
				"[alert_on_error] INTEGER NOT NULL,\n" +
				"[alert_on_change] INTEGER NOT NULL,\n" +
				"[monitor_enabled] INTEGER NOT NULL\n" +
			");";
	    }
	}

	public final static class LogsTable {
	}

	@Override
	public String[] getCreateStatements() {
		// Logs uses (timestamp, ID_site) as its key, so two entries for one site with the same
		// timestamp collide.
		return (
			new String[] {
					SitesTable.getCreateSql(),
					"CREATE TABLE [Logs] (\n" +
					"[timestamp] INTEGER NOT NULL,\n" +
					"[ID_site] INTEGER NOT NULL,\n" +
					"[roundtrip_time] INTEGER NOT NULL,\n" +
					"[loc_latitude] REAL NOT NULL,\n" +
					"[loc_longitude] REAL NULL,\n" +
					"[loc_accuracy] REAL NOT NULL,\n" +
					"[status] INTEGER NULL,\n" +
					"[message] VARCHAR(255) NOT NULL,\n" +
					"PRIMARY KEY ([timestamp],[ID_site]),\n" +
					"FOREIGN KEY ([ID_site]) REFERENCES [Sites]([_id])\n" +
					");",
					// One row (_id 1) holds the settings, one column per field of Settings.
					"CREATE TABLE [Settings] (\n" +
					"[_id] INTEGER PRIMARY KEY NOT NULL,\n" +
					"[hour] INTEGER NOT NULL,\n" +
					"[minute] INTEGER NOT NULL,\n" +
					"[vibrate] INTEGER NOT NULL,\n" +
					"[flashLed] INTEGER NOT NULL,\n" +
					"[ring] INTEGER NOT NULL,\n" +
					"[notifyUnknown] INTEGER NOT NULL,\n" +
					"[networkNotify] INTEGER NOT NULL,\n" +
					"[networkVibrate] INTEGER NOT NULL,\n" +
					"[networkFlashLed] INTEGER NOT NULL,\n" +
					"[networkRing] INTEGER NOT NULL,\n" +
					"[runInRoaming] INTEGER NOT NULL,\n" +
					"[autoStart] INTEGER NOT NULL,\n" +
					"[autoExport] INTEGER NOT NULL,\n" +
					"[orderBy] VARCHAR(255) NOT NULL\n" +
					");",
			}
		);
	}
}
