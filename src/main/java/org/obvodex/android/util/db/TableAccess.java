/*
 * Adds whole-table checks for one named table; both methods use the inherited handle, so the table
 * must be opened first.
 */
package org.obvodex.android.util.db;

import android.database.Cursor;

public abstract class TableAccess extends AbstractDatabase {

	private final String tableName;

	protected TableAccess(final String tableName, final SchemaHelper helper) {
		super(helper);
		this.tableName = tableName;
	}

	public final boolean isEmpty() {
		final String[] columns = new String[]{"count(*)"};
		Cursor cursor = super.database.query(this.tableName, columns, null, null, null, null, null);
		cursor.moveToFirst();

		// count(*) returns exactly one row, so its first column is the row count.
		final boolean ret = (cursor.getInt(0) == 0);
		cursor.close();

		return ret;
	}

	public final boolean deleteAll() {
		// A null where clause deletes every row and returns how many were removed, so false means
		// the table was already empty.
		return (super.database.delete(this.tableName, null, null) > 0);
	}

}
