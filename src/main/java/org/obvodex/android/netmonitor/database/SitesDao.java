package org.obvodex.android.netmonitor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.obvodex.android.netmonitor.helpers.MonitoredSite;
import org.obvodex.android.util.db.TableAccess;

/**
 * The monitored sites, one row of Sites each.
 */
public final class SitesDao extends TableAccess {

	public SitesDao(final Context context) {
		super("Sites", new NetMonitorDatabase(context));
	}

	/**
	 * @return the site with that id, or null when there is none
	 */
	public final MonitoredSite getSite(final long siteId) {
		// The id is passed as a bound argument, not as SQL text.
		final List<MonitoredSite> sites = query("_id = ?", new String[] { Long.toString(siteId) }, null);
		// Only the first match is returned.
		return sites.isEmpty() ? null : sites.get(0);
	}

	/**
	 * @param where an SQL condition on the Sites columns, or null for every site
	 * @param orderBy an SQL ORDER BY clause, or null
	 */
	public final List<MonitoredSite> findSites(final String where, final String orderBy) {
		// where goes into the SQL as it is, with no bound arguments.
		return query(where, null, orderBy);
	}

	/**
	 * Inserts the site, under its own id when it has one (siteId not negative). The id of the row
	 * goes back into site.siteId: -1 when the row is refused, as for a URL that already exists.
	 */
	public final void saveSite(final MonitoredSite site) {
		final ContentValues values = new ContentValues();
		// A negative id leaves _id out, so the database picks a new one.
		if (site.siteId >= 0) {
			values.put("_id", site.siteId);
		}
		values.put("desc_url", site.url);
		values.put("login", site.login);
		values.put("password", site.password);
		values.put("interval_seconds", site.intervalSeconds);
		values.put("alert_on_down", site.alertOnDown);
		values.put("alert_on_up", site.alertOnUp);
		values.put("alert_on_error", site.alertOnError);
		values.put("alert_on_change", site.alertOnChange);
		values.put("monitor_enabled", site.enabled);
		// This is a plain insert and never updates a row that is already stored.
		site.siteId = super.database.insert("Sites", null, values);
	}

	/**
	 * Deletes the site with its results, which Logs.ID_site ties to it.
	 */
	public final void deleteSite(final long siteId) {
		final String[] args = new String[] { Long.toString(siteId) };
		// Results are deleted first, so none is left pointing at a deleted site.
		super.database.delete("Logs", "ID_site = ?", args);
		super.database.delete("Sites", "_id = ?", args);
	}

	public final void deleteAllSites() {
		// All results go before the sites they point to.
		super.database.delete("Logs", null, null);
		deleteAll();
	}

	private List<MonitoredSite> query(final String where, final String[] args, final String orderBy) {
		final Cursor cursor = super.database.query("Sites", null, where, args, null, null, orderBy);
		// An empty result gives an empty list, never null.
		final List<MonitoredSite> sites = new ArrayList<MonitoredSite>(cursor.getCount());
		while (cursor.moveToNext()) {
			final MonitoredSite site = new MonitoredSite();
			site.siteId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			site.url = cursor.getString(cursor.getColumnIndexOrThrow("desc_url"));
			site.login = cursor.getString(cursor.getColumnIndexOrThrow("login"));
			site.password = cursor.getString(cursor.getColumnIndexOrThrow("password"));
			site.intervalSeconds = cursor.getInt(cursor.getColumnIndexOrThrow("interval_seconds"));
			// Flags are integers in Sites; non-zero reads as true.
			site.alertOnDown = cursor.getInt(cursor.getColumnIndexOrThrow("alert_on_down")) != 0;
			site.alertOnUp = cursor.getInt(cursor.getColumnIndexOrThrow("alert_on_up")) != 0;
			site.alertOnError = cursor.getInt(cursor.getColumnIndexOrThrow("alert_on_error")) != 0;
			site.alertOnChange = cursor.getInt(cursor.getColumnIndexOrThrow("alert_on_change")) != 0;
			site.enabled = cursor.getInt(cursor.getColumnIndexOrThrow("monitor_enabled")) != 0;
			sites.add(site);
		}
		cursor.close();
		return sites;
	}
}
