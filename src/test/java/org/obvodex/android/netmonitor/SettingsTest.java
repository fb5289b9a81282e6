/*
 * Tests of SettingsActivity, the static Settings fields it edits, their storage through
 * SettingsDao, and how MonitorService and ConnectivityReceiver obey them. setUp resets Settings to
 * defaults and builds a fresh screen, so clicks toggle values starting from the defaults. snapshot
 * renders every public Settings field via reflection. assertStored compares that snapshot with the
 * result of reset plus load, which shows each change reached storage at once. Network state is
 * faked with Robolectric's ConnectivityManager shadow and a mobile NetworkInfo whose roaming flag
 * tests flip.
 */
package org.obvodex.android.netmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TimePicker;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvodex.android.netmonitor.database.SettingsDao;
import org.obvodex.android.netmonitor.free.R;
import org.obvodex.android.netmonitor.helpers.Settings;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 7: the settings screen, the stored settings and the service that obeys them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Parallel to IDS: NAMES[i] is the boolean Settings field that checkbox IDS[i] toggles. Both
	 * hold 11 entries, in the same order.
	 */
	private static final String[] NAMES = { "vibrate", "flashLed", "ring", "notifyUnknown", "networkVibrate", "networkFlashLed",
			"networkRing", "networkNotify", "runInRoaming", "autoStart", "autoExport" };
	private static final int[] IDS = { R.id.settings_check_action_vibrate, R.id.settings_check_action_flashLed,
			R.id.settings_check_action_ring, R.id.settings_check_notifyUnknown, R.id.settings_check_network_vibrate,
			R.id.settings_check_network_flashLed, R.id.settings_check_network_ring, R.id.settings_check_network_notify,
			R.id.settings_check_service_runInRoaming, R.id.settings_check_service_autoStart, R.id.settings_check_service_autoExport };

	private final Application app = RuntimeEnvironment.getApplication();
	private SettingsActivity screen;

	@Before
	public void setUp() {
		SettingsDao.setDefaults();
		screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		TestHost.cleanUp();
	}

	private static String snapshot() throws Exception {
		final StringBuilder b = new StringBuilder();
		// f.get(null) only works for static fields; an instance field would throw
		// NullPointerException here.
		for (final Field f : Settings.class.getFields()) {
			b.append(f.getName()).append('=').append(f.get(null)).append(' ');
		}
		return b.toString();
	}

	/** What is in memory is also what a fresh load gives. */
	private static void assertStored(final Context c) throws Exception {
		final String expected = snapshot();
		// Reset first, so only values that were actually stored survive the load.
		SettingsDao.setDefaults();
		SettingsActivity.loadSettings(c);
		assertEquals(expected, snapshot());
	}

	private void click(final int id) {
		screen.findViewById(id).performClick();
	}

	/** The broadcast as the receiver hands it to the service. */
	private void wake(final ServiceController<MonitorService> service, final String action) {
		new ConnectivityReceiver().onReceive(app, new Intent(action));
		// The receiver's next started-service intent goes to the given service as start command 2,
		// as Android would deliver it.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
	}

	private NetworkInfo roaming(final boolean on) {
		// A connected mobile network, set as active, whose roaming flag the caller can change
		// later.
		final NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		info.setRoaming(on);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		return info;
	}

	@Test
	public void eachChangeIsStoredAndComesBackOnLoad() throws Exception {
		for (int i = 0; i < IDS.length; i++) {
			final boolean was = Settings.class.getField(NAMES[i]).getBoolean(null);
			click(IDS[i]);
			assertEquals(NAMES[i], !was, Settings.class.getField(NAMES[i]).getBoolean(null));
			assertStored(app);
		}
		final TimePicker picker = screen.findViewById(R.id.settings_picker_schedule);
		// Each picker change is checked separately, so hour and minute are each stored as they
		// change.
		picker.setHour(3);
		assertStored(app);
		picker.setMinute(7);
		assertStored(app);
		click(R.id.settings_radio_display_orderBy_url);
		assertEquals("desc_url ASC", Settings.orderBy);
		assertStored(app);

		final String changed = snapshot();
		SettingsDao.setDefaults();
		// After a reset, starting the service brings every changed value back from storage.
		TestHost.startService();
		assertEquals(changed, snapshot());
		final SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		for (int i = 0; i < IDS.length; i++) {
			assertEquals(NAMES[i], Settings.class.getField(NAMES[i]).getBoolean(null), ((CheckBox) again.findViewById(IDS[i])).isChecked());
		}
		// networkNotify ends up off here (flipped once from its default, which shows
		// notifications), and the network vibrate box is then disabled.
		assertFalse(again.networkVibrateCheck.isEnabled());
		final TimePicker shown = again.findViewById(R.id.settings_picker_schedule);
		// Plain int concatenation, so 3 h 7 min reads "3:7" with no padding.
		assertEquals("3:7", shown.getHour() + ":" + shown.getMinute());
		assertTrue(((RadioButton) again.findViewById(R.id.settings_radio_display_orderBy_url)).isChecked());
	}

	@Test
	public void roamingNetworkCountsAsDownUnlessAllowed() {
		roaming(true);
		final ServiceController<MonitorService> service = TestHost.startService();
		// runInRoaming starts off, so a roaming network counts as unavailable.
		assertFalse(service.get().updateNetworkState(true));
		click(R.id.settings_check_service_runInRoaming);
		// Reset, then a start command, so the true result can only come from the stored click.
		SettingsDao.setDefaults();
		service.startCommand(0, 2);
		assertTrue(service.get().updateNetworkState(true));
	}

	@Test
	public void networkNotificationsFollowTheThreeFlags() {
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		final ServiceController<MonitorService> service = TestHost.startService();
		final NetworkInfo info = roaming(true);
		click(R.id.settings_check_network_vibrate);
		wake(service, ConnectivityManager.CONNECTIVITY_ACTION);
		// Only vibrate is on among the three flags, and the notification appears even while
		// roaming.
		assertEquals(Notification.DEFAULT_VIBRATE, shadowOf(nm).getNotification(Integer.MAX_VALUE).defaults);

		// Vibrate goes back off and LED and ring come on, giving DEFAULT_LIGHTS | DEFAULT_SOUND.
		click(R.id.settings_check_network_vibrate);
		click(R.id.settings_check_network_flashLed);
		click(R.id.settings_check_network_ring);
		info.setRoaming(false);
		wake(service, ConnectivityManager.CONNECTIVITY_ACTION);
		assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND, shadowOf(nm).getNotification(Integer.MAX_VALUE).defaults);

		click(R.id.settings_check_network_notify);
		// Cleared so the earlier notification cannot hide a new one.
		nm.cancelAll();
		info.setRoaming(true);
		wake(service, ConnectivityManager.CONNECTIVITY_ACTION);
		assertNull(shadowOf(nm).getNotification(Integer.MAX_VALUE));
	}

	@Test
	public void autostartOffStopsABootStartedService() {
		// Created but not started; wake delivers the receiver's boot intent as the first command.
		final ServiceController<MonitorService> on = Robolectric.buildService(MonitorService.class).create();
		wake(on, Intent.ACTION_BOOT_COMPLETED);
		assertFalse(shadowOf(on.get()).isStoppedBySelf());
		assertNotNull(on.get().monitors);

		// Turning autoStart off is stored at once, so the second boot sees it.
		click(R.id.settings_check_service_autoStart);
		final ServiceController<MonitorService> off = Robolectric.buildService(MonitorService.class).create();
		wake(off, Intent.ACTION_BOOT_COMPLETED);
		assertTrue(shadowOf(off.get()).isStoppedBySelf());
		assertNull(off.get().monitors);
		// The receiver wakes it no more.
		new ConnectivityReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void autoExportWritesTheConfigFileAfterAnEdit() throws Exception {
		// Mounted so the automatic export can write the config file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(R.id.settings_check_service_autoExport);
		TestHost.startService();
		final ActivityController<EditMonitoredSiteActivity> c = Robolectric.buildActivity(EditMonitoredSiteActivity.class).setup();
		TestHost.settle();
		// The site is saved and exported when the edit screen pauses with a URL typed in.
		c.get().urlInput.setText("http://x.example/");
		c.pause();
		TestHost.settle();
		final File f = new File(app.getExternalFilesDir(null), app.getString(R.string.importExport_configFilepath));
		assertTrue(new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("<Url>http://x.example/</Url>"));
	}

	@Test
	public void factoryResetRestoresAndStoresTheFactoryValues() throws Exception {
		// The defaults from setUp, taken before any click changes them.
		final String factory = snapshot();
		click(R.id.settings_check_action_vibrate);
		click(R.id.settings_check_service_autoExport);
		click(R.id.settings_radio_display_orderBy_url);
		click(R.id.settings_resetFactory);
		// The reset asks first; Yes applies it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.settle();
		assertEquals(factory, snapshot());
		assertStored(app);
		assertTrue(((CheckBox) screen.findViewById(R.id.settings_check_action_vibrate)).isChecked());
		// The factory sort order selects the monitored-then-URL radio button.
		assertTrue(((RadioButton) screen.findViewById(R.id.settings_radio_display_orderBy_monitored_url)).isChecked());
		assertEquals(app.getString(R.string.settings_resetFactoryDone), ShadowToast.getTextOfLatestToast());
	}
}
