/*
 * Robolectric tests of the import/export screen and of the SettingsTransfer import rules, run with
 * external storage shown as mounted and a SitesDao open on the test database. Each test stores
 * sites through the dao, then either clicks a screen button or calls SettingsTransfer directly,
 * and checks the toast text, the activity result, and the exported XML or the sites read back. The
 * load and assertRefused helpers write a file wrapped in a NetMonitor root to the config path and
 * import it. A refused file must leave the one site stored beforehand untouched. setUp builds the
 * file path and opens the dao, and tearDown closes the dao before TestHost.cleanUp.
 */
package org.obvodex.android.netmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvodex.android.netmonitor.database.SitesDao;
import org.obvodex.android.netmonitor.free.R;
import org.obvodex.android.netmonitor.helpers.MonitoredSite;
import org.obvodex.android.netmonitor.helpers.SettingsTransfer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The import/export screen with storage mounted, and the import file's rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class ImportExportTest {
	/**
	 * The header the importer accepts; tests replace its version to get a refusal.
	 */
	private static final String HEAD = "<Header><Version>2.0</Version></Header>";
	/**
	 * One valid site element with every child in the order the parser demands; tests break one
	 * rule at a time by string replacement.
	 */
	private static final String SITE = "<Site><Url>http://x/</Url><Login/><Password/><Schedule>60</Schedule><ActionVibrate>true</ActionVibrate>"
			+ "<ActionFlashLed>false</ActionFlashLed><ActionRing>false</ActionRing><NotifyUnknownStatus>false</NotifyUnknownStatus><Monitored>true</Monitored></Site>";
	private final Application app = RuntimeEnvironment.getApplication();
	private File file;
	private SitesDao dao;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The same path the screen exports to and imports from: the app's external files directory
		// plus a file name taken from a string resource.
		file = new File(app.getExternalFilesDir(null), app.getString(R.string.importExport_configFilepath));
		dao = new SitesDao(app);
		dao.openWritableDatabase();
	}

	@After
	public void tearDown() {
		dao.close();
		TestHost.cleanUp();
	}

	/**
	 * With flag false, the export test expects ActionVibrate and ActionRing false and FlashLed,
	 * NotifyUnknownStatus and Monitored true; flag true inverts all five.
	 */
	private static MonitoredSite site(final String url, final String login, final String password, final int seconds, final boolean flag) {
		final MonitoredSite site = new MonitoredSite();
		site.url = url;
		site.login = login;
		site.password = password;
		site.intervalSeconds = seconds;
		site.alertOnDown = flag;
		site.alertOnUp = !flag;
		site.alertOnError = flag;
		site.alertOnChange = !flag;
		site.enabled = !flag;
		return site;
	}

	/** Three sites, stored. */
	private MonitoredSite[] storeThree() {
		// The three sites cover an empty password, a URL and login holding & and < that must be
		// escaped, and a null login and password.
		final MonitoredSite[] sites = { site("ftp://b.example/", "anon", "", 3600, false), site("http://a.example/?q=net&lang=<en", "us&<r", "secret", 60, true),
				site("https://c.example/x", null, null, 300, false) };
		for (MonitoredSite site : sites) {
			dao.saveSite(site);
		}
		return sites;
	}

	private ImportExportActivity click(final int button) {
		// setup runs create, start and resume; settle lets the click's queued work and toast
		// finish before the caller asserts.
		final ImportExportActivity activity = Robolectric.buildActivity(ImportExportActivity.class).setup().get();
		activity.findViewById(button).performClick();
		TestHost.settle();
		return activity;
	}

	@Test
	public void exportWritesEverySite() throws Exception {
		storeThree();
		final ImportExportActivity activity = click(R.id.importExport_export_button);
		assertEquals(app.getString(R.string.importExport_export_success), ShadowToast.getTextOfLatestToast());
		// -1 is Activity.RESULT_OK.
		assertEquals(-1, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		// %1$s fills the two fields site() sets to flag, and %2$s fills the three it sets to
		// !flag.
		final String flags = "<ActionVibrate>%1$s</ActionVibrate><ActionFlashLed>%2$s</ActionFlashLed><ActionRing>%1$s</ActionRing>"
				+ "<NotifyUnknownStatus>%2$s</NotifyUnknownStatus><Monitored>%2$s</Monitored></Site>";
		final String off = String.format(flags, false, true);
		// All whitespace is stripped before comparing, hence "xmlversion". Sites appear in storing
		// order (b, a, c), not URL order. A non-empty password is written as the hidden marker,
		// while empty and null values become empty elements.
		assertEquals("<?xmlversion=\"1.0\"encoding=\"utf-8\"?><NetMonitor><Header><Version>2.0</Version></Header><List>"
				+ "<Site><Url>ftp://b.example/</Url><Login>anon</Login><Password/><Schedule>3600</Schedule>" + off
				+ "<Site><Url>http://a.example/?q=net&amp;lang=&lt;en</Url><Login>us&amp;&lt;r</Login><Password>" + app.getString(R.string.importExport_passwordHidden)
				+ "</Password><Schedule>60</Schedule>" + String.format(flags, true, false)
				+ "<Site><Url>https://c.example/x</Url><Login/><Password/><Schedule>300</Schedule>" + off + "</List></NetMonitor>",
				new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replaceAll("\\s", ""));
	}

	@Test
	public void importRestoresTheExportedSites() throws Exception {
		final MonitoredSite[] sites = storeThree();
		new SettingsTransfer(app).exportConfig();
		// Deletes the third site so the import has to create it again.
		dao.deleteSite(sites[2].siteId);
		// Expected values after import: the hidden marker reads back as an empty password, and an
		// empty Password element reads back as null.
		sites[1].password = "";
		sites[0].password = null;

		final ImportExportActivity activity = click(R.id.importExport_import_button);
		assertEquals(app.getString(R.string.importExport_import_success), ShadowToast.getTextOfLatestToast());
		assertEquals(-1, shadowOf(activity).getResultCode());
		final List<MonitoredSite> imported = dao.findSites(null, "desc_url ASC");
		// Three, not five, so the two sites still stored are not kept beside the three from the
		// file.
		assertEquals(3, imported.size());
		for (int i = 0; i < 3; i++) {
			assertTrue(imported.get(i).toString(), sites[i].isSameAs(imported.get(i)));
		}
	}

	@Test
	public void doneClosesWithResultZero() {
		final ImportExportActivity activity = click(R.id.importExport_done_button);
		// 0 is Activity.RESULT_CANCELED.
		assertEquals(0, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Imports a file holding NetMonitor's content (none for null).
	 *
	 * @return the message shown, null when the file was imported
	 */
	private String load(final String content) throws Exception {
		// Null writes nothing, so whatever file is already present is read; in
		// missingFileOrStorageIsReported none exists yet.
		if (content != null) {
			Files.write(file.toPath(), ("<?xml version=\"1.0\"?>\n<NetMonitor>" + content + "</NetMonitor>").getBytes(StandardCharsets.UTF_8));
		}
		// Cleared so that a toast from an earlier call cannot count as this call's message.
		ShadowToast.reset();
		final boolean imported = new SettingsTransfer(app).importFromStorage();
		shadowOf(Looper.getMainLooper()).idle();
		// Rule under test: importFromStorage returns true exactly when it shows no message.
		assertEquals(imported, ShadowToast.getTextOfLatestToast() == null);
		return ShadowToast.getTextOfLatestToast();
	}

	private void assertRefused(final String content, final String reason) throws Exception {
		assertEquals("Invalid import file " + file.getName() + " " + reason, load(content));
		// One site means only the site the test stored first, so a refused file changed nothing.
		assertEquals(1, dao.findSites(null, null).size());
	}

	@Test
	public void badFilesAreRefusedAndSitesStay() throws Exception {
		dao.saveSite(site("http://kept/", null, null, 60, true));
		assertRefused(HEAD + "<List>" + SITE.replace("</Monitored>", "</Monitored><Extra>1</Extra>") + "</List>", "Unexpected XML element: Extra");
		assertRefused(HEAD.replace("2.0", "3.0") + "<List>" + SITE + "</List>", "Unexpected version number: \"3.0\"");
	}

	@Test
	public void missingFileOrStorageIsReported() throws Exception {
		assertEquals("No file " + file.getName() + " to import", load(null));
		// load still writes the file through java.nio; the refusal comes only from the storage
		// state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals("Cannot read " + file.getName(), load(HEAD + "<List/>"));
		click(R.id.importExport_export_button);
		assertEquals("Cannot write " + file.getName(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void parserKeepsTheFixedOrder() throws Exception {
		dao.saveSite(site("http://kept/", null, null, 60, true));
		// No header, so List appears where Header is required.
		assertRefused("<List>" + SITE + "</List>", "Unexpected XML element: List");
		assertRefused(HEAD + "<List>" + SITE.replace("<Url>http://x/</Url><Login/>", "<Login/><Url>http://x/</Url>") + "</List>", "Unexpected XML element: Login");
		// Dropping Monitored makes the parser meet the closing Site while it still expects another
		// child.
		assertRefused(HEAD + "<List>" + SITE.replace("<Monitored>true</Monitored>", "") + "</List>", "Unexpected closing XML element: Site");
		assertRefused(HEAD + "<List>" + SITE.replace("<Site>", "<Site id=\"1\">") + "</List>", "Unexpected attribute(s) in XML element: Site");
		assertRefused(HEAD + "<List>?" + SITE + "</List>", "Unexpected text in XML content: \"?\"");
		// The text is Java's NumberFormatException message for a non-numeric Schedule.
		assertRefused(HEAD + "<List>" + SITE.replace(">60<", ">often<") + "</List>", "For input string: \"often\"");
		// Names in any case; text split by a reference is read whole.
		assertNull(load(HEAD.toLowerCase() + "<LIST>" + SITE.replace("http://x/", "http://x/?a=1&amp;b=2") + "</LIST>"));
		// The successful import replaced the stored site, so only the file's site is left.
		final List<MonitoredSite> sites = dao.findSites(null, null);
		assertEquals(1, sites.size());
		assertEquals("http://x/?a=1&b=2", sites.get(0).url);
	}
}
