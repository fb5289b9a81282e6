/*
 * Robolectric tests of the main list screen and MonitorService. Monitor threads check a local JDK
 * HttpServer that answers 500 for /down and 200 for any other path. Sites are saved through
 * SitesDao with URLs on that server's port. start launches the service through TestHost and
 * records its controller so tearDown can destroy it and join its monitor threads. open and back
 * walk the activity away to an edit or import screen and back with a result, answering the
 * reload-monitors dialog when one appears. Settings live in static fields: setUp resets them, and
 * storeSettings writes them when a test needs a stored value.
 */
package org.obvodex.android.netmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvodex.android.netmonitor.database.SettingsDao;
import org.obvodex.android.netmonitor.database.SitesDao;
import org.obvodex.android.netmonitor.free.R;
import org.obvodex.android.netmonitor.helpers.MonitorThread;
import org.obvodex.android.netmonitor.helpers.MonitoredSite;
import org.obvodex.android.netmonitor.helpers.Settings;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start screen, the monitoring service and its wake-ups, with monitors checking a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every started service controller, so tearDown can destroy each one.
	 */
	private final List<ServiceController<MonitorService>> services = new ArrayList<>();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		SettingsDao.setDefaults();
		// Port 0 lets the system pick a free port, and a backlog of 0 uses the system default;
		// save reads the chosen port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// A length of -1 sends headers only, with no body; only the status decides up or down.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/down") ? 500 : 200, -1);
			ex.close();
		});
		server.start();
	}

	@After
	public void tearDown() throws Exception {
		for (final ServiceController<MonitorService> c : services) {
			// Read before destroy. It is null when the service never began monitoring, as after a
			// boot with autostart off.
			final List<MonitorThread> monitors = c.get().monitors;
			c.destroy();
			for (final MonitorThread m : monitors == null ? new ArrayList<MonitorThread>() : monitors) {
				// Waits at most five seconds per thread for it to end after the service is
				// destroyed.
				m.thread.join(5000);
			}
		}
		server.stop(0);
		TestHost.cleanUp();
	}

	private MonitoredSite save(final String path, final boolean enabled) {
		final MonitoredSite site = new MonitoredSite();
		site.url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		site.enabled = enabled;
		// One hour, so after the first check the countdown reads 00:59:xx, and no second check
		// falls inside a test.
		site.intervalSeconds = 3600;
		store(false, site);
		return site;
	}

	/**
	 * With replaceAll and no sites, this just empties the table.
	 */
	private void store(final boolean replaceAll, final MonitoredSite... sites) {
		final SitesDao dao = new SitesDao(app);
		dao.openWritableDatabase();
		if (replaceAll) {
			dao.deleteAllSites();
		}
		for (final MonitoredSite site : sites) {
			dao.saveSite(site);
		}
		dao.close();
	}

	/** Idles until the rows of these sites count down from their first check. */
	private static void awaitChecked(final NetMonitorMain main, final MonitoredSite... sites) throws InterruptedException {
		// Ten-second deadline. i moves to the next site only once its row shows under an hour
		// left, e.g. "00:59:58". On timeout the method returns quietly and the caller's asserts
		// fail.
		final long end = System.currentTimeMillis() + 10000;
		for (int i = 0; i < sites.length && System.currentTimeMillis() < end; Thread.sleep(50)) {
			// Runs what the monitor threads posted to the main thread, so the rows update before
			// they are read.
			shadowOf(Looper.getMainLooper()).idle();
			final View row = row(main, sites[i]);
			i += (row != null && text(row, R.id.line_countdown).startsWith("00:59")) ? 1 : 0;
		}
	}

	private void storeSettings() {
		final SettingsDao dao = new SettingsDao(app);
		dao.openWritableDatabase();
		dao.saveSettings();
		dao.close();
	}

	private MonitorService start() {
		final ServiceController<MonitorService> c = TestHost.startService();
		services.add(c);
		return c.get();
	}

	private static ActivityController<NetMonitorMain> launch() {
		final ActivityController<NetMonitorMain> ac = Robolectric.buildActivity(NetMonitorMain.class).setup();
		TestHost.settle();
		return ac;
	}

	/**
	 * Matches the row by its URL text, and returns null when no visible row shows that site.
	 */
	private static View row(final NetMonitorMain main, final MonitoredSite site) {
		for (int i = 0; i < main.list.getChildCount(); i++) {
			if (site.url.equals(text(main.list.getChildAt(i), R.id.line_url))) {
				return main.list.getChildAt(i);
			}
		}
		return null;
	}

	private static String text(final View row, final int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int icon(final View row) {
		// The drawable's source resource id, so tests compare it with R.drawable constants.
		return shadowOf(((ImageView) row.findViewById(R.id.line_status)).getDrawable()).getCreatedFromResId();
	}

	/** Leaves the screen for the one its click started. */
	private static Intent open(final ActivityController<NetMonitorMain> ac) {
		final Intent request = shadowOf(ac.get()).getNextStartedActivityForResult().intent;
		assertEquals(EditMonitoredSiteActivity.class.getName(), request.getComponent().getClassName());
		// Pause and stop the way Android does when the started screen covers this one.
		ac.pause().stop();
		// The looper runs while the edit screen is open.
		TestHost.settle();
		return request;
	}

	/** Comes back with that result and answers the reload question, when there is one. */
	private static AlertDialog back(final ActivityController<NetMonitorMain> ac, final Intent request, final int result, final int answer) {
		// Restart, then the result, then resume: the order Android uses when returning to a
		// screen.
		ac.restart();
		shadowOf(ac.get()).receiveResult(request, result, null);
		ac.resume();
		TestHost.settle();
		final AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		if (question != null) {
			assertEquals(ac.get().getString(R.string.confirm_reloadMonitors), shadowOf(question).getMessage().toString());
			// answer is a DialogInterface button constant, such as BUTTON_POSITIVE or
			// BUTTON_NEGATIVE.
			question.getButton(answer).performClick();
			TestHost.settle();
		}
		return question;
	}

	@Test
	public void listsStoredSitesInChosenOrder() {
		// Saved in the order b, c, a, so the descending order c, b, a cannot come from insertion
		// order.
		final MonitoredSite b = save("/b", false), c = save("/c", false), a = save("/a", false);
		Settings.orderBy = "desc_url DESC";
		storeSettings();
		// Memory is reset after storing, so the order can only come from settings loaded from
		// storage when the service or screen starts.
		SettingsDao.setDefaults();
		start();
		final ListView list = launch().get().list;
		final List<String> shown = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			shown.add(text(list.getChildAt(i), R.id.line_url));
		}
		assertEquals(Arrays.asList(c.url, b.url, a.url), shown);
	}

	@Test
	public void monitorsShowCountdownAndStatusOnTheirRows() throws Exception {
		// up gets 200, down gets 500, and off is disabled, so it is never checked.
		final MonitoredSite up = save("/up", true), down = save("/down", true), off = save("/off", false);
		start();
		final NetMonitorMain main = launch().get();
		awaitChecked(main, up, down);
		assertTrue(text(row(main, up), R.id.line_countdown).matches("00:59:\\d\\d"));
		assertEquals(R.drawable.status_up, icon(row(main, up)));
		assertEquals(R.drawable.status_down, icon(row(main, down)));
		// A disabled site shows the disabled text in place of a countdown, plus the unknown icon.
		assertEquals(main.getString(R.string.line_monitor_disabled), text(row(main, off), R.id.line_countdown));
		assertEquals(R.drawable.status_unknown, icon(row(main, off)));
	}

	@Test
	public void editedAndDeletedSitesReloadMonitorsOnYes() throws Exception {
		final MonitorService service = start();
		final ActivityController<NetMonitorMain> ac = launch();
		ac.get().findViewById(R.id.main_add).performClick();
		final Intent add = open(ac);
		// The add request carries no "key" extra; the edit request below carries the site id under
		// "key".
		assertFalse(add.hasExtra("key"));
		// Saved here as the add screen's outcome, before the main screen receives its result.
		final MonitoredSite site = save("/up", true);
		// RESULT_OK answered Yes reloads monitors, giving one thread for the new site.
		back(ac, add, -1, DialogInterface.BUTTON_POSITIVE);
		final MonitorThread monitor = service.monitors.get(0);
		assertEquals(site.url, monitor.site.url);

		final ListView list = ac.get().list;
		final View r = row(ac.get(), site);
		list.performItemClick(r, list.getPositionForView(r), 0);
		final Intent edit = open(ac);
		assertEquals(site.siteId, edit.getLongExtra("key", -1));
		// Empties the table before returning, so the reload finds no sites.
		store(true);
		// Result 100 from the edit screen also asks. Answering Yes stops the old thread, leaves no
		// monitors, and empties the list.
		back(ac, edit, 100, DialogInterface.BUTTON_POSITIVE);
		assertTrue(service.monitors.isEmpty());
		monitor.thread.join(5000);
		assertFalse(monitor.thread.isAlive());
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void onlyChangesAskAndNoKeepsMonitors() {
		// The service starts before the site is saved, so its monitor list stays empty unless a
		// reload happens.
		final MonitorService service = start();
		final ActivityController<NetMonitorMain> ac = launch();
		save("/up", true);
		ac.get().findViewById(R.id.main_add).performClick();
		// A cancelled result (0) from the add screen asks nothing.
		assertNull(back(ac, open(ac), 0, DialogInterface.BUTTON_POSITIVE));
		ac.get().findViewById(R.id.main_importExport).performClick();
		final Intent importExport = shadowOf(ac.get()).getNextStartedActivityForResult().intent;
		assertEquals(ImportExportActivity.class.getName(), importExport.getComponent().getClassName());
		// Result 100 from the import/export screen asks nothing, unlike the same code from the
		// edit screen.
		shadowOf(ac.get()).receiveResult(importExport, 100, null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ac.get().findViewById(R.id.main_importExport).performClick();
		ac.pause().stop();
		// RESULT_OK from import/export asks, and No leaves the monitors as they were: empty,
		// although a site now exists.
		assertNotNull(back(ac, shadowOf(ac.get()).getNextStartedActivityForResult().intent, -1, DialogInterface.BUTTON_NEGATIVE));
		assertTrue(service.monitors.isEmpty());
	}

	private MonitorService boot() {
		// The boot broadcast makes the receiver start the service with "autostart" under "key".
		new ConnectivityReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		final Intent wake = shadowOf(app).getNextStartedService();
		assertEquals(MonitorService.class.getName(), wake.getComponent().getClassName());
		assertEquals("autostart", wake.getStringExtra("key"));
		// startId 1 for the first start command of this service.
		final ServiceController<MonitorService> c = Robolectric.buildService(MonitorService.class, wake).create().startCommand(0, 1);
		services.add(c);
		return c.get();
	}

	@Test
	public void bootStartsMonitoringOnlyWithAutostart() {
		final MonitoredSite site = save("/up", true);
		final MonitorService on = boot();
		assertEquals(site.url, on.monitors.get(0).site.url);
		assertFalse(shadowOf(on).isStoppedBySelf());

		// Stored, so the next boot finds autostart off and the service stops itself without
		// creating monitors.
		Settings.autoStart = false;
		storeSettings();
		final MonitorService off = boot();
		assertTrue(shadowOf(off).isStoppedBySelf());
		assertNull(off.monitors);
		new ConnectivityReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void connectivityChangeReevaluatesNetworkOnly() {
		final MonitorService service = start();
		final List<MonitorThread> monitors = service.monitors;
		// No network at all, so the broadcast leads to a network-unavailable report.
		shadowOf(app.getSystemService(ConnectivityManager.class)).clearAllNetworks();
		// Android 7+ hands this broadcast to a manifest receiver only when the app targets 23 or less.
		assertTrue(app.getApplicationInfo().targetSdkVersion <= 23);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		final Intent wake = shadowOf(app).getNextStartedService();
		assertEquals("connectivity", wake.getStringExtra("key"));
		// The same service receives the receiver's intent as its second start command.
		services.get(0).withIntent(wake).startCommand(0, 2);
		// The same list object, so the connectivity wake-up did not rebuild the monitors.
		assertSame(monitors, service.monitors);
		// The network status notification is posted under id Integer.MAX_VALUE.
		assertEquals(app.getString(R.string.status_network_unavailable), shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
				.getNotification(Integer.MAX_VALUE)).getContentTitle());
	}

	@Test
	public void reloadedMonitorsFollowRenumberedSites() throws Exception {
		final MonitoredSite up = save("/up", true), down = save("/down", true);
		start();
		final ActivityController<NetMonitorMain> ac = launch();
		awaitChecked(ac.get(), up, down);
		// An import saves the same sites again, numbered in the order of its file.
		final long id = up.siteId;
		// Swapping the ids makes each URL carry the other's old id; the icons must still follow
		// the URLs after the reload.
		up.siteId = down.siteId;
		down.siteId = id;
		store(true, up, down);
		ac.get().findViewById(R.id.main_importExport).performClick();
		ac.pause().stop();
		back(ac, shadowOf(ac.get()).getNextStartedActivityForResult().intent, -1, DialogInterface.BUTTON_POSITIVE);
		// Pause and resume refresh the list rows from the reloaded monitors.
		ac.pause().resume();
		TestHost.settle();
		assertEquals(R.drawable.status_up, icon(row(ac.get(), up)));
		assertEquals(R.drawable.status_down, icon(row(ac.get(), down)));
	}
}
