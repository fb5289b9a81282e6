/*
 * Holds a SchemaHelper and the last database handle it opened; subclasses use that handle, so an
 * open method must run before any query.
 */
package org.obvodex.android.util.db;

import android.database.sqlite.SQLiteDatabase;

public abstract class AbstractDatabase {
	protected final SchemaHelper helper;
	protected SQLiteDatabase database = null;

	protected AbstractDatabase(final SchemaHelper helper) {
		this.helper = helper;
	}

	public final void openWritableDatabase() {
		this.database = this.helper.getWritableDatabase();
        // Foreign key enforcement is a per-connection setting, so it is switched on each time a
        // writable handle is fetched.
        this.database.execSQL("PRAGMA foreign_keys=ON;");
	}

	public final void openReadableDatabase() {
		this.database = this.helper.getReadableDatabase();
	}

	public final void close() {
		this.helper.close();
	}
}
