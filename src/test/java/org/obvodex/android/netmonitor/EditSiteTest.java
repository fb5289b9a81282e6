/*
 * Exercises SitesDao and EditMonitoredSiteActivity with Robolectric against the real database.
 * Each test opens the form through open, changes its views, then calls leave, whose pause is what
 * stores the form. TestHost.settle lets the scheduled load and save jobs finish before the
 * database is read. The Settings defaults are reset before every test because they are static and
 * the settings test changes them. Results added with store let the delete tests check that the
 * Logs rows go too.
 */
package org.obvodex.android.netmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TimePicker;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvodex.android.netmonitor.database.SettingsDao;
import org.obvodex.android.netmonitor.database.SitesDao;
import org.obvodex.android.netmonitor.database.StatisticsDao;
import org.obvodex.android.netmonitor.free.R;
import org.obvodex.android.netmonitor.helpers.MonitoredSite;
import org.obvodex.android.netmonitor.helpers.StatRecord;
import org.obvodex.android.util.concurrent.OperationScheduler;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 4: the sites' storage and the edit screen.
 */
@RunWith(RobolectricTestRunner.class)
public class EditSiteTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private SitesDao dao;

	@Before
	public void setUp() {
		SettingsDao.setDefaults();
		TestHost.startService();
		dao = new SitesDao(app);
		// The DAO keeps its database open for the whole test and is closed in tearDown.
		dao.openWritableDatabase();
	}

	@After
	public void tearDown() {
		dao.close();
		TestHost.cleanUp();
	}

	private ActivityController<EditMonitoredSiteActivity> open(final MonitoredSite site) {
		final Intent i = new Intent(app, EditMonitoredSiteActivity.class);
		if (site != null) {
			// With no key, the screen treats the form as a new site.
			i.putExtra("key", site.siteId);
		}
		final ActivityController<EditMonitoredSiteActivity> c = Robolectric.buildActivity(EditMonitoredSiteActivity.class, i).setup();
		// Lets the job that loads the site into the form finish before the test touches the views.
		TestHost.settle();
		return c;
	}

	private static void leave(final ActivityController<?> c) {
		// Pausing the screen is what saves the form, as the tests below rely on.
		c.pause();
		TestHost.settle();
	}

	/** A stored site, with one result when asked. */
	private MonitoredSite store(final String url, final boolean withResult) {
		final MonitoredSite s = new MonitoredSite();
		s.url = url;
		dao.saveSite(s);
		if (withResult) {
			final StatisticsDao stats = new StatisticsDao(app);
			stats.openWritableDatabase();
			// The arguments follow getLogs: URL, timestamp 1000, round trip 5, latitude and
			// longitude 0, accuracy -1, status 3 and the message.
			stats.save(new StatRecord(url, 1000, 5, 0, 0, -1, 3, "ok"));
			stats.close();
			// A result is stored only when a site has this URL, so this proves that the result is
			// linked to the site.
			assertEquals(1, StatRecord.listForUrl(app, url).size());
		}
		return s;
	}

	private static String d(final MonitoredSite s) {
		// Login and the four alert flags run together; for example, truetruefalsefalse stands for
		// down, up, error and change.
		return s.url + " " + s.login + " " + s.intervalSeconds + " " + s.alertOnDown + s.alertOnUp + s.alertOnError + s.alertOnChange + " " + s.enabled;
	}

	private static void confirm() {
		// Confirms the latest dialog and waits for the work that its OK queued.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.settle();
	}

	@Test
	public void newSiteIsStoredWithItsScheduleAndFlags() {
		final ActivityController<EditMonitoredSiteActivity> c = open(null);
		final EditMonitoredSiteActivity a = c.get();
		a.urlInput.setText("http://a.example/x");
		a.loginInput.setText("me");
		a.scanSchedule.setHour(1);
		a.scanSchedule.setMinute(30);
		// 1 h 30 min gives 5400 seconds. Vibrate flips its default true to false and ring flips
		// its false to true, which gives falsetruetruefalse.
		a.vibrateCheckBox.performClick();
		a.ringCheckBox.performClick();
		leave(c);
		final List<MonitoredSite> sites = dao.findSites(null, null);
		assertEquals(1, sites.size());
		assertEquals("http://a.example/x me 5400 falsetruetruefalse true", d(sites.get(0)));
	}

	@Test
	public void newFormLeftBlankLeavesNoRow() {
		leave(open(null));
		final ActivityController<EditMonitoredSiteActivity> c = open(null);
		// A login alone, with no URL, still stores nothing.
		c.get().loginInput.setText("me");
		leave(c);
		assertTrue(dao.findSites(null, null).isEmpty());
	}

	@Test
	public void editIsStoredWhenTheScreenIsLeftAlsoForASiteWithResults() {
		final MonitoredSite s = store("http://b.example/", true);
		final ActivityController<EditMonitoredSiteActivity> c = open(s);
		final EditMonitoredSiteActivity a = c.get();
		a.loginInput.setText("new");
		a.doneButton.performClick();
		assertTrue(a.isFinishing());
		// -1 is Activity.RESULT_OK.
		assertEquals(-1, shadowOf(a).getResultCode());
		leave(c);
		s.login = "new";
		assertEquals(d(s), d(dao.getSite(s.siteId)));
		// The edit rewrote the row instead of adding a second one.
		assertEquals(1, dao.findSites(null, null).size());
	}

	@Test
	public void zeroScheduleBecomesOneMinuteWithAToast() {
		final ActivityController<EditMonitoredSiteActivity> c = open(null);
		c.get().urlInput.setText("http://a.example/");
		// The hour is 0 by default, so minute 0 makes an empty schedule; it is stored as 60
		// seconds.
		c.get().scanSchedule.setMinute(0);
		leave(c);
		assertEquals(app.getString(R.string.editSite_zeroTimepicker), ShadowToast.getTextOfLatestToast());
		assertEquals(60, dao.findSites(null, null).get(0).intervalSeconds);
	}

	@Test
	public void invalidUrlIsStoredUnmonitored() {
		final ActivityController<EditMonitoredSiteActivity> c = open(null);
		c.get().urlInput.setText("not a url");
		leave(c);
		// A URL that cannot be parsed keeps the 900-second default and the default alerts, but is
		// stored disabled.
		assertEquals("not a url  900 truetruefalsefalse false", d(dao.findSites(null, null).get(0)));
	}

	@Test
	public void existingUrlGetsTheAlreadyExistsToast() {
		final MonitoredSite s = store("http://c.example/", false);
		final ActivityController<EditMonitoredSiteActivity> c = open(null);
		c.get().urlInput.setText(s.url);
		leave(c);
		assertEquals(app.getString(R.string.editSite_siteAlreadyExists), ShadowToast.getTextOfLatestToast());
		final List<MonitoredSite> sites = dao.findSites(null, null);
		assertEquals(1, sites.size());
		// The new form is refused, and the stored site keeps its id.
		assertEquals(s.siteId, sites.get(0).siteId);
	}

	/** Issue 17, find 7: a stored site edited to another site's URL stays, and the form goes on under its id. */
	@Test
	public void editToAnExistingUrlKeepsTheSite() {
		final MonitoredSite s = store("http://c.example/", false);
		final MonitoredSite t = store("http://t.example/", false);
		final ActivityController<EditMonitoredSiteActivity> c = open(t);
		c.get().urlInput.setText(s.url);
		leave(c);
		// Only one toast is shown for the refused URL.
		assertEquals(1, ShadowToast.shownToastCount());
		// t keeps its stored values rather than being lost.
		assertEquals(d(t), d(dao.getSite(t.siteId)));
		// Resuming reuses the same form, now under t's id.
		c.resume();
		TestHost.settle();
		c.get().urlInput.setText("http://u.example/");
		leave(c);
		assertEquals("http://u.example/", dao.getSite(t.siteId).url);
		// The second leave updated t rather than inserting, so there are two sites, s and t.
		assertEquals(2, dao.findSites(null, null).size());
	}

	/** Issue 17, finds 10 and 3: a new form recreated before its views are bound, then once they are. */
	@Test
	public void aRecreatedNewFormStartsAgain() {
		// A job ahead in the queue holds the load job back until the first recreation.
		final CountDownLatch hold = new CountDownLatch(1);
		// Scheduled on queue 1 from a throwaway activity, so the edit screen's load job waits
		// behind it.
		OperationScheduler.schedule(Robolectric.buildActivity(Activity.class).setup().get(), 1, new OperationScheduler.Job() {
			public void work() {
				try {
					// Blocks for at most 10 seconds, so the test cannot hang if the latch is never
					// counted down.
					hold.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}

			public void finish() {
			}
		});
		final ActivityController<EditMonitoredSiteActivity> c = Robolectric.buildActivity(EditMonitoredSiteActivity.class).setup();
		// The first recreation happens while the load job is still held back.
		c.recreate();
		hold.countDown();
		TestHost.settle();
		// The second recreation comes after the jobs have run and the views are bound.
		c.recreate();
		TestHost.settle();
		c.get().urlInput.setText("http://g.example/");
		leave(c);
		final List<MonitoredSite> sites = dao.findSites(null, null);
		assertEquals(1, sites.size());
		// Only the last form's URL is stored, and only once.
		assertEquals("http://g.example/", sites.get(0).url);
	}

	@Test
	public void deleteRemovesTheSiteWithItsResultsAndReturns100() {
		final MonitoredSite s = store("http://d.example/", true);
		final ActivityController<EditMonitoredSiteActivity> c = open(s);
		final EditMonitoredSiteActivity a = c.get();
		a.loginInput.setText("edited, then deleted");
		a.findViewById(R.id.editSite_delete).performClick();
		confirm();
		assertTrue(a.isFinishing());
		// 100 is the code that NetMonitorMain treats as a deletion.
		assertEquals(100, shadowOf(a).getResultCode());
		leave(c);
		// The login edited before deleting must not bring the site back when the screen is left.
		assertNull(dao.getSite(s.siteId));
		assertTrue(StatRecord.listForUrl(app, s.url).isEmpty());
	}

	/** The defaults set on the settings screen (issue 7) fill the form, and are stored when left. */
	@Test
	public void resetFillsTheFormWithTheSettingsDefaultsAndStoresThem() {
		final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		final TimePicker p = settings.findViewById(R.id.settings_picker_schedule);
		p.setHour(2);
		// 2 h 5 min, with vibrate and ring flipped, become the defaults of new sites.
		p.setMinute(5);
		settings.findViewById(R.id.settings_check_action_vibrate).performClick();
		settings.findViewById(R.id.settings_check_action_ring).performClick();
		// A site whose schedule is already the default one.
		final MonitoredSite s = new MonitoredSite();
		s.url = "http://h.example/";
		// 2 × 3600 + 5 × 60 = 7500 seconds, the same schedule as the new default.
		s.intervalSeconds = 7500;
		dao.saveSite(s);
		final ActivityController<EditMonitoredSiteActivity> c = open(s);
		final EditMonitoredSiteActivity a = c.get();
		a.findViewById(R.id.editSite_resetDefault).performClick();
		confirm();
		final CheckBox[] boxes = { a.vibrateCheckBox, a.flashLedCheckBox, a.ringCheckBox, a.notifyUnknownCheckBox };
		String flags = a.scanSchedule.getHour() + ":" + a.scanSchedule.getMinute();
		for (final CheckBox b : boxes) {
			flags += " " + b.isChecked();
		}
		assertEquals("2:5 false true true false", flags);
		assertEquals(app.getString(R.string.editSite_resetDefault_done), ShadowToast.getTextOfLatestToast());
		leave(c);
		// Leaving stores the reset values: a schedule of 7500 and the flags falsetruetruefalse.
		assertEquals(s.url + "  7500 falsetruetruefalse true", d(dao.getSite(s.siteId)));
	}

	@Test
	public void daoKeepsTheIdRefusesADuplicateAndDeletesSitesWithResults() {
		final MonitoredSite s = new MonitoredSite();
		s.siteId = 42;
		s.url = "http://e.example/";
		dao.saveSite(s);
		// A non-negative id is used as the row's _id.
		assertEquals(42, s.siteId);
		assertEquals(s.url, dao.getSite(42).url);
		final MonitoredSite dup = new MonitoredSite();
		dup.url = s.url;
		dao.saveSite(dup);
		// The URL is already stored, so the insert refuses the row and returns -1.
		assertTrue(dup.siteId < 0);
		store("http://f.example/", true);
		// Logs are cleared before the sites, including the result stored for f.example.
		dao.deleteAllSites();
		assertTrue(dao.findSites(null, null).isEmpty());
	}
}
