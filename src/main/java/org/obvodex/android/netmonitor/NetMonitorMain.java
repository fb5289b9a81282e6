package org.obvodex.android.netmonitor;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.obvodex.android.netmonitor.database.SitesDao;
import org.obvodex.android.netmonitor.free.R;
import org.obvodex.android.netmonitor.helpers.AdHelper;
import org.obvodex.android.netmonitor.helpers.ChannelFactory;
import org.obvodex.android.netmonitor.helpers.MonitorActivityBase;
import org.obvodex.android.netmonitor.helpers.MonitoredSite;
import org.obvodex.android.netmonitor.helpers.Settings;
import org.obvodex.android.netmonitor.helpers.SiteAdapter;
import org.obvodex.android.util.PermissionUtils;
import org.obvodex.android.util.concurrent.OperationScheduler;
import org.obvodex.android.util.license.LicenseBase.Factory;

/**
 * The start screen: the monitored sites with their live status and countdown, and the way to
 * every other screen.
 */
public class NetMonitorMain extends MonitorActivityBase {
	private static final int REQUEST_EDIT = 1;
	private static final int REQUEST_IMPORT_EXPORT = 2;

	SitesDao database = null;
	SiteAdapter adapter = null;
	ListView list = null;

	/**
	 * Shows the service's messages on the row of their site: 1, seconds to the next test; 2, the
	 * status (0 test in progress, 1 unknown, 2 down, 3 up).
	 */
	private static final class CountdownHandler extends Handler {
		/**
		 * Weak, so a handler still held after the screen is destroyed does not keep the screen in
		 * memory.
		 */
		private final WeakReference<NetMonitorMain> activityRef;

		CountdownHandler(final NetMonitorMain activity) {
			this.activityRef = new WeakReference<NetMonitorMain>(activity);
		}

		@Override
		public final void handleMessage(final Message msg) {
			final NetMonitorMain main = activityRef.get();
			// With no screen, or no row on screen for that site, the message is dropped.
			final View row = (main != null) ? main.findRow(msg.arg1) : null;
			if (row != null) {
				switch (msg.what) {
					case 1:
						// Hours are not wrapped: 3725 s shows 01:02:05, and 360000 s shows
						// 100:00:00.
						final int s = msg.arg2;
						((TextView) row.findViewById(R.id.line_countdown)).setText(String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
						break;
					case 2:
						final int icon;
						switch (msg.arg2) {
							case 0:
								icon = R.drawable.status_testinprogress;
								break;
							case 2:
								icon = R.drawable.status_down;
								break;
							case 3:
								icon = R.drawable.status_up;
								break;
							// Status 1 and any unlisted value show the unknown icon.
							default:
								icon = R.drawable.status_unknown;
								break;
						}
						((ImageView) row.findViewById(R.id.line_status)).setImageResource(icon);
						break;
				}
			}
		}
	}

	@Override
	protected final Class<? extends Factory> getCheckerClass() {
		return ChannelFactory.class;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		SettingsActivity.loadSettings(this);
		database = new SitesDao(this);
		// Read-only, because this screen only reads the sites.
		database.openReadableDatabase();

		// Filled by reloadSites() at every resume.
		adapter = new SiteAdapter(this, new ArrayList<MonitoredSite>());
		list = (ListView) findViewById(R.id.sites_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				final Intent edit = new Intent(NetMonitorMain.this, EditMonitoredSiteActivity.class);
				// The position indexes adapter.sites, the list on screen, so the id is that of the
				// tapped row.
				edit.putExtra("key", adapter.sites.get(position).siteId);
				startActivityForResult(edit, REQUEST_EDIT);
			}
		});

		findViewById(R.id.main_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// There is no key extra, so the edit screen opens an empty form for a new site.
				startActivityForResult(new Intent(NetMonitorMain.this, EditMonitoredSiteActivity.class), REQUEST_EDIT);
			}
		});
		findViewById(R.id.main_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				startActivity(new Intent(NetMonitorMain.this, SettingsActivity.class));
			}
		});
		findViewById(R.id.main_stats).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				startActivity(new Intent(NetMonitorMain.this, StatsActivity.class));
			}
		});
		findViewById(R.id.main_importExport).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				startActivityForResult(new Intent(NetMonitorMain.this, ImportExportActivity.class), REQUEST_IMPORT_EXPORT);
			}
		});
		findViewById(R.id.main_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				getDialogHelper().showHelpDialog(R.string.help_title, R.raw.help, R.string.help_OK);
			}
		});

		// A bind alone creates no service and fills no monitors: the service is started first.
		startService(new Intent(this, MonitorService.class));

		// The location is stored with each result and given to the ads, only when granted.
		PermissionUtils.requestPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION, R.string.main_locationRationale, 1);

		AdHelper.setupAds(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onActivityResult runs before onResume, so the service refresh is requested before this
		// reload.
		reloadSites();
	}

	/**
	 * Reads the sites in the order of the settings. Queued after the edit screen's save, on the
	 * same queue, so the list shows it.
	 */
	final void reloadSites() {
		OperationScheduler.schedule(this, 1, new OperationScheduler.Job() {
			private List<MonitoredSite> sites = null;

			@Override
			public void work() {
				// A null where lists every site; Settings.orderBy is a raw ORDER BY clause.
				sites = database.findSites(null, Settings.orderBy);
			}

			@Override
			public void finish() {
				adapter.sites = sites;
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onServiceReady() {
		service.setCountdownHandler(new CountdownHandler(this));
		service.updateAllMonitors();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// RESULT_OK: a site edited or sites imported; 100: a site deleted. The list reloads at resume.
		final boolean changed = (requestCode == REQUEST_EDIT) ? (resultCode == RESULT_OK || resultCode == 100) : (resultCode == RESULT_OK);
		// While the service is not bound, nothing is refreshed here.
		if (changed && service != null) {
			service.refreshAfterActivity(this);
		}
	}

	/**
	 * @return the shown row of the site with that id, or null
	 */
	final View findRow(final int siteId) {
		// Each row holds its site id as text in line_rowId, so the id is compared as a string.
		final String id = Integer.toString(siteId);
		// Only the rows on screen are children, not every site.
		for (int i = 0, n = list.getChildCount(); i < n; i++) {
			final View row = list.getChildAt(i);
			if (id.equals(((TextView) row.findViewById(R.id.line_rowId)).getText().toString())) {
				return row;
			}
		}
		return null;
	}
}
