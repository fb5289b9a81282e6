/*
 * Smoke test: with the service running, each of the five activities is built through setup, and
 * one view from its layout must be found. A null view fails with the screen's class name.
 */
package org.obvodex.android.netmonitor;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvodex.android.netmonitor.free.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Every screen's layout inflates and its activity is created.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@After
	public void tearDown() {
		TestHost.cleanUp();
	}

	/**
	 * settle runs posted work before the lookup. finish ends each screen before the next one is
	 * built.
	 */
	private static void assertCreated(final Class<? extends Activity> screen, final int viewId) {
		final Activity activity = Robolectric.buildActivity(screen).setup().get();
		TestHost.settle();
		assertNotNull(screen.getSimpleName(), activity.findViewById(viewId));
		activity.finish();
	}

	@Test
	public void everyScreenIsCreated() {
		TestHost.startService();
		assertCreated(NetMonitorMain.class, R.id.sites_list);
		assertCreated(EditMonitoredSiteActivity.class, R.id.editSite_url);
		assertCreated(SettingsActivity.class, R.id.settings_picker_schedule);
		assertCreated(StatsActivity.class, R.id.list);
		assertCreated(ImportExportActivity.class, R.id.importExport_import_button);
	}
}
