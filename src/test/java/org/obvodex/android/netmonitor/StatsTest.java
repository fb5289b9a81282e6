/*
 * Fills the statistics tables through real SiteChecker runs against a loopback HttpServer, where
 * /up answers 200 and any other path 404, then opens StatsActivity under Robolectric. The tests
 * check the list rows, the per-site summary, the map link, clearing and CSV export. checkSites
 * makes three results in a fixed order: two for the up site, then one for the down site with a
 * faked last known location. queriesKeepToTheirUrl skips the screen and checks StatisticsDao's URL
 * filters, latest row, URL list and deletes on hand-made records.
 */
package org.obvodex.android.netmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvodex.android.netmonitor.database.SitesDao;
import org.obvodex.android.netmonitor.database.StatisticsDao;
import org.obvodex.android.netmonitor.free.R;
import org.obvodex.android.netmonitor.helpers.MonitoredSite;
import org.obvodex.android.netmonitor.helpers.SiteChecker;
import org.obvodex.android.netmonitor.helpers.StatRecord;
import org.obvodex.android.util.net.NetworkUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The statistics screen on results stored by real checks: the up site is checked twice without a
 * location, the down site (404) once with one.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String up;
	private String down;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Only the exact path /up gets 200; every other path, including /down, gets 404.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/up") ? 200 : 404, -1);
			ex.close();
		});
		server.start();
		up = "http://127.0.0.1:" + server.getAddress().getPort() + "/up";
		// This swaps only the path, so both URLs share the server's host and port.
		down = up.replace("/up", "/down");
	}

	@After
	public void tearDown() {
		server.stop(0);
		TestHost.cleanUp();
	}

	/**
	 * The sites are saved in argument order and returned, so callers can hand each one to a
	 * SiteChecker.
	 */
	private MonitoredSite[] store(final String... urls) {
		final SitesDao dao = new SitesDao(app);
		dao.openWritableDatabase();
		final MonitoredSite[] sites = new MonitoredSite[urls.length];
		for (int i = 0; i < urls.length; i++) {
			sites[i] = new MonitoredSite();
			sites[i].url = urls[i];
			dao.saveSite(sites[i]);
		}
		dao.close();
		return sites;
	}

	/**
	 * The service must be started before any SiteChecker is built on it.
	 */
	private void checkSites() throws Exception {
		final MonitorService service = TestHost.startService().get();
		final MonitoredSite[] sites = store(up, down);
		new SiteChecker(service, sites[0]).check();
		// The short sleep keeps the two up results' timestamps apart.
		Thread.sleep(5);
		new SiteChecker(service, sites[0]).check();
		// The permission and last known location are set only after both up checks. As a result,
		// only the third record, for the down site, carries coordinates: 48.5, 2.25, accuracy 30.
		shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
		final Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(48.5);
		here.setLongitude(2.25);
		here.setAccuracy(30);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		new SiteChecker(service, sites[1]).check();
	}

	private StatsActivity open(final Intent intent) {
		// A null intent opens the screen on its default choice. settle runs the work the activity
		// posted while loading.
		final StatsActivity activity = Robolectric.buildActivity(StatsActivity.class, intent).setup().get();
		TestHost.settle();
		return activity;
	}

	private void select(final StatsActivity activity, final String url) {
		((Spinner) activity.findViewById(R.id.selector)).setSelection(activity.siteUrls.indexOf(url));
		TestHost.settle();
	}

	private static String text(final View root, final int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static ListView list(final StatsActivity activity) {
		return (ListView) activity.findViewById(R.id.list);
	}

	private static View row(final StatsActivity activity, final int i) {
		// Passing null as the convert view makes the adapter build a fresh row each time.
		return list(activity).getAdapter().getView(i, null, list(activity));
	}

	@Test
	public void listShowsEveryResult() throws Exception {
		checkSites();
		final StatsActivity activity = open(null);
		// A null URL lists every result in the order the list shows them: up, up, down.
		final List<StatRecord> records = StatRecord.listForUrl(app, null);
		assertEquals(3, list(activity).getAdapter().getCount());
		final int[] icons = { R.drawable.status_up, R.drawable.status_up, R.drawable.status_down };
		for (int i = 0; i < 3; i++) {
			final View row = row(activity, i);
			final StatRecord r = records.get(i);
			assertEquals(i < 2 ? up : down, text(row, R.id.statline_url));
			assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.statline_status)).getDrawable()).getCreatedFromResId());
			assertEquals(r.roundTripMillis + " ms", text(row, R.id.statline_roundtriptime));
			assertEquals(r.timestamp.toString(), text(row, R.id.statline_date));
		}
		// Two sites: "all sites" heads the drop-down and hides the summary.
		assertEquals(app.getString(R.string.stats_allSites), activity.siteUrls.get(0));
		// The summary views are hidden while "all sites" is selected.
		assertEquals(View.GONE, activity.findViewById(R.id.up_number).getVisibility());
	}

	@Test
	public void coordinatesOpenMapLinkOnlyOnTheirRow() throws Exception {
		checkSites();
		final StatsActivity activity = open(null);
		final ListView list = list(activity);
		// Row 2 is the down site's result, the only one that carries a location.
		final View located = list.getAdapter().getView(2, null, list);
		final TextView coords = (TextView) located.findViewById(R.id.statline_coords);
		assertEquals("48.500000°N - 2.250000°E (~30m)", coords.getText().toString());
		coords.performClick();
		// The link centres the map at the record's latitude and longitude, with zoom 12.
		assertEquals("http://www.openstreetmap.org/?mlat=48.5&mlon=2.25#map=12/48.5/2.25", shadowOf(activity).getNextStartedActivity().getDataString());
		// The row recycled for a result without location shows no link.
		list.getAdapter().getView(0, located, list);
		assertEquals(app.getString(R.string.statline_coords_notApplicable), coords.getText().toString());
		coords.performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Issue 16, find 9: a URL that does not parse opens nothing.
		assertTrue(NetworkUtils.openUrl(activity, "www.example.com"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void chosenSiteShowsItsResultsAndSummary() throws Exception {
		checkSites();
		// One more result of unknown status for the down site.
		final StatisticsDao dao = new StatisticsDao(app);
		dao.openWritableDatabase();
		// The extra record for the down site has status 1 and is stamped 1 s in the future, so it
		// sorts after the real check.
		dao.save(new StatRecord(down, System.currentTimeMillis() + 1000, 0, 0, 0, -1, 1, "?"));
		dao.close();
		final StatsActivity activity = open(null);
		final View v = activity.getWindow().getDecorView();
		select(activity, up);
		final List<StatRecord> ups = StatRecord.listForUrl(app, up);
		assertEquals(2, list(activity).getAdapter().getCount());
		assertEquals(up, text(row(activity, 1), R.id.statline_url));
		assertEquals("2", text(v, R.id.up_number));
		assertEquals("0", text(v, R.id.down_number));
		assertEquals("0", text(v, R.id.unknown_number));
		// The up site has 2 up results out of 2, which gives 100.00%.
		assertTrue(text(v, R.id.overallAvailability).endsWith(" 100.00%"));
		// The expected value is the mean of the two round trips, formatted to whole milliseconds.
		assertTrue(text(v, R.id.averageRTT).endsWith(String.format(" %.0fms", (ups.get(0).roundTripMillis + ups.get(1).roundTripMillis) / 2.0)));
		final String fromTo = text(v, R.id.fromTo);
		// fromTo holds the first and last timestamps in StatsActivity.dateFormat, separated by a
		// newline.
		assertTrue(fromTo.startsWith(StatsActivity.dateFormat.format(ups.get(0).timestamp)));
		assertTrue(fromTo.contains("\n" + StatsActivity.dateFormat.format(ups.get(1).timestamp)));

		select(activity, down);
		assertEquals("0", text(v, R.id.up_number));
		assertEquals("1", text(v, R.id.down_number));
		assertEquals("1", text(v, R.id.unknown_number));
		// The down site has 0 up, 1 down and 1 unknown. The low bound counts the unknown as down
		// (0/2 = 0.00%), and the high bound counts it as up (1/2 = 50.00%).
		assertTrue(text(v, R.id.overallAvailability).endsWith(" 0.00% ~ 50.00%"));
		assertTrue(text(v, R.id.averageRTT).endsWith(app.getString(R.string.stats_summary_averageRTT_notApplicable)));
	}

	@Test
	public void siteUrlExtraOpensOnThatSite() throws Exception {
		checkSites();
		// The "site_url" extra preselects that site in the spinner and filters the list to its one
		// result.
		final StatsActivity activity = open(new Intent(app, StatsActivity.class).putExtra("site_url", down));
		assertEquals(down, ((Spinner) activity.findViewById(R.id.selector)).getSelectedItem());
		assertEquals(1, list(activity).getAdapter().getCount());
		assertEquals("1", text(activity.getWindow().getDecorView(), R.id.down_number));
	}

	@Test
	public void clearingOneSiteRemovesOnlyItsResults() throws Exception {
		checkSites();
		final StatsActivity activity = open(null);
		select(activity, up);
		activity.findViewById(R.id.clearstats).performClick();
		// Clearing waits for the confirm dialog; the positive button performs the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.settle();
		assertEquals(0, list(activity).getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
		assertTrue(StatRecord.listForUrl(app, up).isEmpty());
		assertEquals(1, StatRecord.listForUrl(app, down).size());
	}

	@Test
	public void exportWritesOneLinePerResult() throws Exception {
		checkSites();
		final StatsActivity activity = open(null);
		final File file = new File(app.getExternalFilesDir(null), app.getString(R.string.importExport_statsFilepath));
		// Without storage: told so, and nothing written.
		activity.findViewById(R.id.exportstats).performClick();
		TestHost.settle();
		// Before external storage is marked mounted, export shows a toast naming the file and
		// creates nothing.
		assertEquals("Cannot write " + file.getName(), ShadowToast.getTextOfLatestToast());
		assertFalse(file.exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity.findViewById(R.id.exportstats).performClick();
		TestHost.settle();
		assertEquals(app.getString(R.string.stats_exportedConfirmation), ShadowToast.getTextOfLatestToast());
		final List<String> lines = Files.readAllLines(file.toPath());
		// One header line plus one line for each of the three stored results.
		assertEquals(4, lines.size());
		assertTrue(lines.get(0).startsWith("URL;Date;"));
		assertTrue(lines.get(1).startsWith(up + ";"));
		assertTrue(lines.get(3).startsWith(down + ";"));
		// The last fields hold latitude, longitude, accuracy, round trip, status and message,
		// separated by ';'.
		assertTrue(lines.get(3).endsWith(";48.5;2.25;30.0;" + StatRecord.listForUrl(app, down).get(0).roundTripMillis + ";2;404 - Not Found"));
	}

	@Test
	public void queriesKeepToTheirUrl() {
		// The quote inside this URL checks that urlWhere still matches the value exactly.
		final String a = "http://a/?q='1";
		final String b = "http://b/";
		store(a, b, "http://c/");
		final StatisticsDao dao = new StatisticsDao(app);
		dao.openWritableDatabase();
		dao.save(new StatRecord(a, 1000, 10, 0, 0, -1, 3, "a1"));
		dao.save(new StatRecord(b, 2000, 20, 0, 0, -1, 1, "b"));
		dao.save(new StatRecord(a, 3000, 30, 1.5, 2.5, 7, 2, null));
		// No stored site has this URL, and the null filter below finds 3 records, not all 4.
		dao.save(new StatRecord("http://none/", 4000, 40, 0, 0, -1, 3, "no site"));

		assertEquals(3, dao.getLogs(StatisticsDao.urlWhere(null), "timestamp ASC").size());
		final List<StatRecord> ofA = dao.getLogs(StatisticsDao.urlWhere(a), "timestamp DESC");
		assertEquals(2, ofA.size());
		assertEquals(3000, ofA.get(0).timestamp.getTime());
		// A message saved as null reads back as the empty string.
		assertEquals("", ofA.get(0).message);

		Cursor c = dao.queryLatest(StatisticsDao.urlWhere(b));
		assertTrue(c.moveToFirst());
		assertEquals(2000, c.getLong(c.getColumnIndexOrThrow("timestamp")));
		c.close();
		// Across all sites, the latest row is a's record at 3000, not the later record for the
		// unstored URL.
		c = dao.queryLatest(StatisticsDao.urlWhere(null));
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(a, c.getString(c.getColumnIndexOrThrow("url")));
		assertEquals(7, c.getFloat(c.getColumnIndexOrThrow("loc_accuracy")), 0);
		c.close();

		c = dao.getUrls("url ASC");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(a, c.getString(c.getColumnIndexOrThrow("url")));
		c.close();

		dao.deleteSite(a);
		// After a's records are deleted, one record remains under a null filter. Deleting with a
		// null URL then removes every remaining record.
		assertTrue(dao.getLogs(StatisticsDao.urlWhere(a), "timestamp ASC").isEmpty());
		assertEquals(1, dao.getLogs(null, "timestamp ASC").size());
		dao.deleteSite(null);
		assertTrue(dao.getLogs(null, "timestamp ASC").isEmpty());
		dao.close();
	}
}
