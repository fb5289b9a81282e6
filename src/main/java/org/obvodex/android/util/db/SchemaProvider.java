/*
 * Supplies the SQL statements that SchemaHelper runs, one per element, on creation.
 */
package org.obvodex.android.util.db;

public interface SchemaProvider {
	public String[] getCreateStatements();
}
