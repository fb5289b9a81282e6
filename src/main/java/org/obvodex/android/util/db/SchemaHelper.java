/*
 * Builds a new database by running the provider's statements in array order, so a statement may
 * rely on tables made by earlier ones; subclasses still supply onUpgrade.
 */
package org.obvodex.android.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class SchemaHelper extends SQLiteOpenHelper {

	protected final SchemaProvider schemaProvider;

	public SchemaHelper(final Context context, final String dbName, final int dbVersion, final SchemaProvider schemaProvider) {
		super(context, dbName, null, dbVersion);
		this.schemaProvider = schemaProvider;
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// The provider is asked for its statements only here, when the database file is first
		// created.
		final String[] scripts = this.schemaProvider.getCreateStatements();
		for (final String script : scripts) {
			db.execSQL(script);
		}
	}
}
