package org.obvodex.android.netmonitor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.obvodex.android.util.db.SchemaHelper;

/**
 * The app's database file, built from {@link DatabaseSchema}. Each DAO opens its own helper on it.
 */
final class NetMonitorDatabase extends SchemaHelper {

	NetMonitorDatabase(final Context context) {
		super(context, "netmonitor.db", 1, new DatabaseSchema());
	}

	/**
	 * Version 1 is the only schema so far: a file of another version is built again from scratch.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// Logs goes first because its rows point to Sites through ID_site.
		db.execSQL("DROP TABLE IF EXISTS [Logs]");
		db.execSQL("DROP TABLE IF EXISTS [Sites]");
		db.execSQL("DROP TABLE IF EXISTS [Settings]");
		// Every stored site, result and setting is lost; the version 1 tables are created again.
		onCreate(db);
	}
}
