package org.obvodex.android.netmonitor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.obvodex.android.netmonitor.helpers.StatRecord;
import org.obvodex.android.util.db.TableAccess;

/**
 * The stored test results, one row of Logs each. The URL of a result is that of its site, in
 * Sites.
 */
public final class StatisticsDao extends TableAccess {

	/**
	 * Inner join: results whose site is gone are not listed, and each result shows its site's
	 * current URL.
	 */
	private static final String SELECT_LOGS =
		"SELECT s.desc_url AS url, l.timestamp AS timestamp, l.roundtrip_time AS roundtrip_time, " +
		"l.loc_latitude AS loc_latitude, l.loc_longitude AS loc_longitude, l.loc_accuracy AS loc_accuracy, " +
		"l.status AS status, l.message AS message FROM Logs l JOIN Sites s ON l.ID_site = s._id";

	public StatisticsDao(final Context context) {
		super("Logs", new NetMonitorDatabase(context));
	}

	/**
	 * @return the bound arguments that keep a query to the results of that URL; null (every site)
	 * for a null URL
	 */
	public static String[] urlWhere(final String url) {
		// query adds the WHERE clause only for a non-null array, which must then hold exactly one
		// URL.
		return (url == null) ? null : new String[] { url };
	}

	/**
	 * Stores the result for the site whose URL the record holds; nothing when no site has it.
	 */
	public final void save(final StatRecord record) {
		// The URL is matched exactly. With no match, the result is dropped without an error.
		final Cursor cursor = super.database.rawQuery("SELECT _id FROM Sites WHERE desc_url = ?", new String[] { record.url });
		if (cursor.moveToFirst()) {
			final ContentValues values = new ContentValues();
			values.put("ID_site", cursor.getLong(0));
			// Stored as milliseconds since the epoch.
			values.put("timestamp", record.timestamp.getTime());
			values.put("roundtrip_time", record.roundTripMillis);
			values.put("loc_latitude", record.latitude);
			values.put("loc_longitude", record.longitude);
			values.put("loc_accuracy", record.accuracy);
			values.put("status", record.status);
			// A null message is stored as an empty string.
			values.put("message", record.message == null ? "" : record.message);
			super.database.insert("Logs", null, values);
		}
		cursor.close();
	}

	public final List<StatRecord> getLogs(final String[] where, final String orderBy) {
		// With no limit, every matching result is returned.
		final Cursor cursor = query(where, orderBy, "");
		final List<StatRecord> records = new ArrayList<StatRecord>(cursor.getCount());
		while (cursor.moveToNext()) {
			records.add(new StatRecord(
				cursor.getString(cursor.getColumnIndexOrThrow("url")),
				cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")),
				cursor.getLong(cursor.getColumnIndexOrThrow("roundtrip_time")),
				cursor.getDouble(cursor.getColumnIndexOrThrow("loc_latitude")),
				cursor.getDouble(cursor.getColumnIndexOrThrow("loc_longitude")),
				cursor.getFloat(cursor.getColumnIndexOrThrow("loc_accuracy")),
				cursor.getInt(cursor.getColumnIndexOrThrow("status")),
				cursor.getString(cursor.getColumnIndexOrThrow("message"))));
		}
		cursor.close();
		return records;
	}

	/**
	 * @return the newest result, of one URL or of all
	 */
	public final Cursor queryLatest(final String[] where) {
		// Newest first with LIMIT 1, so the cursor has one row, or none when there are no results.
		// The caller closes it.
		return query(where, "timestamp DESC", " LIMIT 1");
	}

	/**
	 * @return the URLs that have results, in a column url
	 */
	public final Cursor getUrls(final String orderBy) {
		return super.database.rawQuery("SELECT DISTINCT s.desc_url AS url FROM Logs l JOIN Sites s ON l.ID_site = s._id ORDER BY " + orderBy, null);
	}

	/**
	 * Deletes the results of that URL; of every site for null.
	 */
	public final void deleteSite(final String url) {
		if (url == null) {
			// With no URL, every result of every site is deleted; the sites stay.
			deleteAll();
		} else {
			// Matched through the site's current URL; the site row stays.
			super.database.delete("Logs", "ID_site IN (SELECT _id FROM Sites WHERE desc_url = ?)", new String[] { url });
		}
	}

	private Cursor query(final String[] where, final String orderBy, final String limit) {
		// orderBy always follows ORDER BY, so it must be a clause. limit is appended as given,
		// leading space included.
		return super.database.rawQuery(SELECT_LOGS + (where == null ? "" : " WHERE s.desc_url = ?") + " ORDER BY " + orderBy + limit, where);
	}
}
