/*
 * Runs SiteChecker, MonitorThread and MonitorService against a JDK HttpServer on a free loopback
 * port, and in one test a FakeFtpServer. The tests assert the status, message, stored StatRecords,
 * Test dialog and notifications that come out. Going by the assertions, an up result has status 3,
 * a down one 2 and an unknown one 1. The handler runs on the server's threads, so the fields it
 * writes (last, flip) are volatile and the latches pass signals between it and the test thread.
 * setUp starts a fresh server for each test, and tearDown releases any parked request before
 * stopping it.
 */
package org.obvodex.android.netmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.obvodex.android.netmonitor.database.SettingsDao;
import org.obvodex.android.netmonitor.database.SitesDao;
import org.obvodex.android.netmonitor.free.R;
import org.obvodex.android.netmonitor.helpers.MonitorThread;
import org.obvodex.android.netmonitor.helpers.MonitoredSite;
import org.obvodex.android.netmonitor.helpers.Settings;
import org.obvodex.android.netmonitor.helpers.SiteChecker;
import org.obvodex.android.netmonitor.helpers.StatRecord;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Site checks against servers on 127.0.0.1: HTTP and FTP results, their storage, the Test dialog,
 * the monitor threads and the notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteCheckTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * arrived tells the test that the handler has received /hang, and release lets that handler
	 * answer. Both start at 1, so each test can hold only one request this way.
	 */
	private final CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);
	/** Path and Authorization header of the last request. */
	private volatile String last = null;
	/** /flip answers 404 once, then 200. */
	private volatile int flip = 404;
	private HttpServer http;
	private FakeFtpServer ftp;
	/**
	 * Tests that call check or notifies must assign this first, because SiteChecker and
	 * MonitorThread are built on it.
	 */
	private MonitorService service;
	private String base;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 asks HttpServer for its
		// default.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			final String p = x.getRequestURI().getPath();
			// This is recorded before the /hang wait, so a request still in flight is already
			// visible. getFirst returns null when no Authorization header came, which gives "/ok
			// null".
			last = p + " " + x.getRequestHeaders().getFirst("Authorization");
			if (p.equals("/hang")) {
				arrived.countDown();
				try {
					// The wait lasts at most 10 s. An interrupt is swallowed, and the reply is
					// still sent afterwards.
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			// /flip answers with the current flip value, /moved with 301 and /missing with 404.
			// Every other path, including /ok and /hang, gets 200.
			final int code = p.equals("/flip") ? flip : p.equals("/moved") ? 301 : p.equals("/missing") ? 404 : 200;
			// This runs after every request, not only /flip, so any request in a test leaves /flip
			// answering 200 from then on.
			flip = 200;
			// A length of -1 sends the headers with no response body.
			x.sendResponseHeaders(code, -1);
			x.close();
		});
		http.start();
		// Tests build their URLs by appending a path to this, for example base + "/ok".
		base = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// The latch is counted down before stop so that a handler parked on /hang returns at once
		// instead of waiting out its 10 s.
		release.countDown();
		http.stop(0);
		if (ftp != null) {
			ftp.stop();
		}
		SettingsDao.setDefaults();
		TestHost.cleanUp();
	}

	private static MonitoredSite site(final String url) {
		final MonitoredSite s = new MonitoredSite();
		s.url = url;
		return s;
	}

	/**
	 * saveSite is used here so the site gets a database row; the monitor test reads s.siteId
	 * afterwards as its notification id.
	 */
	private void store(final MonitoredSite s) {
		final SitesDao d = new SitesDao(app);
		d.openWritableDatabase();
		d.saveSite(s);
		d.close();
	}

	/**
	 * check runs synchronously on the calling thread and leaves its result in status and
	 * statusMessage.
	 */
	private SiteChecker check(final String url, final String login, final String password) {
		final MonitoredSite s = site(url);
		s.login = login;
		s.password = password;
		final SiteChecker c = new SiteChecker(service, s);
		c.check();
		return c;
	}

	private static void assertResult(final int status, final String message, final SiteChecker c) {
		assertEquals(message, c.statusMessage);
		assertEquals(status, c.status);
	}

	private NetworkInfo network() {
		return ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	private void network(final boolean connected) {
		shadowOf(network()).setConnectionStatus(connected);
	}

	/**
	 * This types the URL into the edit screen and clicks Test, then returns the latest AlertDialog
	 * that Robolectric has recorded.
	 */
	private static AlertDialog test(final Activity a, final String url) {
		((TextView) a.findViewById(R.id.editSite_url)).setText(url);
		a.findViewById(R.id.editSite_test).performClick();
		return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void assertReport(final int icon, final String report, final AlertDialog d) {
		assertEquals(report, ((TextView) d.findViewById(R.id.detail_report)).getText().toString());
		assertEquals(icon, shadowOf(d).getIconId());
	}

	@Test
	public void testButtonShowsTheResultAndOkAbortsAHangingCheck() throws Exception {
		TestHost.startService();
		final Activity a = Robolectric.buildActivity(EditMonitoredSiteActivity.class).setup().get();
		TestHost.settle();
		// settle lets the posted result reach the dialog before the report is read.
		AlertDialog d = test(a, base + "/ok");
		TestHost.settle();
		assertReport(R.drawable.status_up, "200 - OK", d);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		d = test(a, base + "/hang");
		// The test waits until the server holds the request, so the OK click lands while the check
		// is still in flight.
		assertTrue(arrived.await(10, TimeUnit.SECONDS));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.settle();
		assertFalse(d.isShowing());
		assertReport(R.drawable.status_unknown, "aborted", d);
	}

	@Test
	public void aMonitorChecksOnScheduleStoresEachResultAndNotifiesWithTheSiteFlags() throws Exception {
		// With a 1 s interval, the first check of /flip gets 404 (down) and the next gets 200
		// (up). Only up and error alerts are enabled, so the notification that remains is the up
		// one.
		final MonitoredSite s = site(base + "/flip");
		s.intervalSeconds = 1;
		s.alertOnUp = true;
		s.alertOnDown = false;
		s.alertOnError = true;
		store(s);
		final ServiceController<MonitorService> c = TestHost.startService();
		List<StatRecord> r;
		// the third result is stored after the second check (up after down) notified
		for (int i = 0; (r = StatRecord.listForUrl(app, s.url)).size() < 3 && i < 200; i++) {
			Thread.sleep(50);
		}
		// The notification id is the stored siteId cast to int. The loop above polls every 50 ms,
		// up to 200 times, which is about 10 s.
		final Notification n = shadowOf(nm).getNotification((int) s.siteId);
		c.destroy();
		// Joining the monitor thread after destroy stops it from running on into the next test.
		c.get().monitors.get(0).thread.join(5000);
		// The records come out oldest first: the 404 check (2), then the 200 check (3), about 1 s
		// apart.
		assertEquals(2, r.get(0).status);
		assertEquals(3, r.get(1).status);
		assertTrue(r.get(1).timestamp.getTime() - r.get(0).timestamp.getTime() > 900);
		assertEquals(s.url + " " + app.getString(R.string.notification_up_ticker), shadowOf(n).getContentTitle());
		assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND, n.defaults);
	}

	@Test
	public void aCheckIsStoredForTheSiteOfItsUrl() {
		service = TestHost.startService().get();
		final MonitoredSite s = site(base + "/ok");
		store(s);
		// check stores its result by URL. It uses a new MonitoredSite with the same URL as the
		// stored one, and the record is still found for that URL.
		check(s.url, null, null);
		final List<StatRecord> r = StatRecord.listForUrl(app, s.url);
		assertEquals(1, r.size());
		assertEquals(3, r.get(0).status);
		assertEquals("200 - OK", r.get(0).message);
	}

	@Test
	public void aConnectivityChangeNotifiesWithTheNetworkSettings() {
		Settings.networkVibrate = true;
		final SettingsDao d = new SettingsDao(app);
		d.openWritableDatabase();
		// Settings are saved before the service starts, so the service sees networkVibrate set.
		d.saveSettings();
		d.close();
		final ServiceController<MonitorService> c = TestHost.startService();
		network(false);
		new ConnectivityReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The receiver asks for the service to be started. Here that start intent is taken from
		// the shadow application and delivered to the running service by hand.
		c.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		final Notification n = shadowOf(nm).getNotification(Integer.MAX_VALUE);
		assertEquals(app.getString(R.string.status_network_unavailable), shadowOf(n).getContentTitle());
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
	}

	@Test
	public void http2xxAnd3xxAreUpWhile4xxAndARefusedConnectionAreDown() throws Exception {
		service = TestHost.startService().get();
		assertResult(3, "200 - OK", check(base + "/ok", null, null));
		assertResult(3, "301 - Moved Permanently", check(base + "/moved", null, null));
		assertResult(2, "404 - Not Found", check(base + "/missing", null, null));
		final int port;
		// The socket is opened on a free port and then closed right away, so connecting to that
		// port should be refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		final SiteChecker c = check("http://127.0.0.1:" + port + "/", null, null);
		assertEquals(2, c.status);
		assertTrue(c.statusMessage, c.statusMessage.startsWith("java.net.ConnectException ("));
		// Issue 16, find 6: a port out of range fails the fetch thread with a runtime exception.
		final SiteChecker[] bad = new SiteChecker[1];
		// The check runs on a daemon thread with a 10 s join, so a fetch that never returns cannot
		// block the test. The one-slot array lets the lambda hand back its result.
		final Thread t = new Thread(() -> bad[0] = check("http://127.0.0.1:99999/", null, null));
		t.setDaemon(true);
		t.start();
		t.join(10000);
		assertEquals(2, bad[0].status);
		assertTrue(bad[0].statusMessage, bad[0].statusMessage.contains("port out of range"));
	}

	@Test
	public void aLoginIsSentAsBasicCredentials() {
		service = TestHost.startService().get();
		// An empty login sends no Authorization header. Basic credentials are the base64 of
		// login:password, here bob:pw.
		check(base + "/ok", "", "pw");
		assertEquals("/ok null", last);
		check(base + "/ok", "bob", "pw");
		assertEquals("/ok Basic Ym9iOnB3", last);
	}

	@Test
	public void ftpIsUpWithItsEntryCountAndARefusedLoginIsUnknown() throws Exception {
		service = TestHost.startService().get();
		ftp = new FakeFtpServer() {
			{
				// The instance initializer binds the control socket to loopback only, with a
				// backlog of 50. Port 0 below is resolved to the real port by the time start()
				// returns.
				serverSocketFactory = p -> new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
			}
		};
		ftp.setServerControlPort(0);
		ftp.addUserAccount(new UserAccount("bob", "pw", "/"));
		final UnixFakeFileSystem fs = new UnixFakeFileSystem();
		fs.add(new FileEntry("/a"));
		fs.add(new FileEntry("/b"));
		ftp.setFileSystem(fs);
		ftp.start();
		final String url = "ftp://127.0.0.1:" + ftp.getServerControlPort() + "/";
		assertResult(3, "OK: 2 entries", check(url, "bob", "pw"));
		// A wrong password does not count as down. It gives status 1 with the wrong-credentials
		// text.
		assertResult(1, app.getString(R.string.status_wrong_credentials), check(url, "bob", "bad"));
	}

	@Test
	public void anotherSchemeIsMalformedAndNoNetworkIsUnknown() {
		service = TestHost.startService().get();
		assertResult(1, app.getString(R.string.status_malformed_url), check("gopher://127.0.0.1/", null, null));
		network(false);
		assertResult(1, app.getString(R.string.status_network_unavailable), check(base + "/ok", null, null));
		// With the network off, the check stops before any request is made, so the handler never
		// records anything.
		assertEquals(null, last);
	}

	/**
	 * previous seeds the thread's last known status, with -1 meaning none, before a single check.
	 * Notifications are cleared first so that size() reflects only this check.
	 */
	private boolean notifies(final int previous, final String url, final boolean alertOnChange) {
		final MonitoredSite s = site(url);
		s.alertOnChange = alertOnChange;
		final MonitorThread m = new MonitorThread(service, s);
		m.status = previous;
		nm.cancelAll();
		m.check();
		return shadowOf(nm).size() > 0;
	}

	@Test
	public void downNotifiesOnChangeUpAfterAKnownOtherStatusUnknownPerItsFlag() {
		service = TestHost.startService().get();
		// Down after no known status notifies even with the flag off, but down after down does
		// not, even with it on. Up notifies after down, and after unknown only with the flag on;
		// it never notifies after up or after no known status. Unknown after up notifies only with
		// the flag.
		assertTrue(notifies(-1, base + "/missing", false));
		assertFalse(notifies(2, base + "/missing", true));
		assertFalse(notifies(-1, base + "/ok", true));
		assertTrue(notifies(2, base + "/ok", false));
		assertFalse(notifies(1, base + "/ok", false));
		assertTrue(notifies(1, base + "/ok", true));
		assertFalse(notifies(3, base + "/ok", true));
		assertFalse(notifies(3, "gopher://127.0.0.1/", false));
		assertTrue(notifies(3, "gopher://127.0.0.1/", true));
	}

	@Test
	public void theNetworkStateNotifiesOnARealTransitionOnlyAndRoamingCountsIfAllowed() {
		service = TestHost.startService().get();
		// With the active network roaming, updateNetworkState(true) returns false until
		// Settings.runInRoaming is set.
		network().setRoaming(true);
		assertFalse(service.updateNetworkState(true));
		Settings.runInRoaming = true;
		assertTrue(service.updateNetworkState(true));
		network(false);
		assertFalse(service.updateNetworkState(true));
		// Calling with false while still disconnected posts nothing. Only the later call, once
		// connected again, returns true and posts one notification.
		service.updateNetworkState(false);
		assertEquals(0, shadowOf(nm).size());
		network(true);
		assertTrue(service.updateNetworkState(false));
		assertEquals(1, shadowOf(nm).size());
	}
}
