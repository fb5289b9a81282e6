/*
 * Drives the dialogs through Robolectric: the help dialog opened from the main screen, the EULA
 * buttons, the location permission flow with and without a rationale, and the rules of
 * TextReplacer. Tests that build NetMonitorMain call TestHost.startService first, and every test
 * ends with TestHost.cleanUp.
 */
package org.obvodex.android.netmonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvodex.android.netmonitor.free.R;
import org.obvodex.android.text.TextReplacer;
import org.obvodex.android.util.PermissionUtils;
import org.obvodex.android.util.StreamUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The help, EULA and permission dialogs that every screen is offered, and the text replacer
 * behind the help page.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	@After
	public void tearDown() {
		TestHost.cleanUp();
	}

	@Test
	public void helpControlShowsThePageWithVersionAndStylesheet() throws IOException {
		// The service is prepared before the activity is built, since its onCreate starts it.
		TestHost.startService();
		final NetMonitorMain main = Robolectric.buildActivity(NetMonitorMain.class).setup().get();

		main.findViewById(R.id.main_help).performClick();

		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The page is the data last loaded into the WebView that the dialog shows.
		final String html = shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadData().data;
		final String css = StreamUtils.readToString(main.getResources().openRawResource(R.raw.style_help));
		assertTrue(html, html.contains(css));
		assertTrue(html, html.contains("2.0"));
		// Both placeholders must be gone, which shows that the stylesheet and the version name
		// were substituted into the page.
		assertFalse(html, html.contains("@versionName@") || html.contains("@cssHelp"));
	}

	@Test
	public void eulaButtonsSendAgreeAndDisagree() {
		final ImportExportActivity activity = Robolectric.buildActivity(ImportExportActivity.class).setup().get();
		final List<Integer> answers = new ArrayList<Integer>();
		// Records the what of each message on the main looper, so answers fills only when that
		// looper runs.
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(final Message msg) {
				answers.add(msg.what);
			}
		};

		activity.getDialogHelper().showEulaDialog(handler).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		activity.getDialogHelper().showEulaDialog(handler).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Delivers the queued messages; without this step, answers would still be empty.
		shadowOf(Looper.getMainLooper()).idle();

		// The positive answer comes first because it was clicked first.
		assertEquals(List.of(774, 519), answers);
	}

	@Test
	public void permissionRequests() {
		TestHost.startService();
		final NetMonitorMain main = Robolectric.buildActivity(NetMonitorMain.class).setup().get();
		final String location = Manifest.permission.ACCESS_COARSE_LOCATION;

		// The main screen asks for the location at once while the system wants no rationale.
		assertArrayEquals(new String[] { location }, shadowOf(main).getLastRequestedPermission().requestedPermissions);

		// With a rationale due, the explanation comes first and only its OK requests.
		shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(location, true);
		// Counted before the call, so a growth of exactly one proves that the rationale dialog
		// appeared.
		final int before = ShadowAlertDialog.getShownDialogs().size();
		PermissionUtils.requestPermission(main, location, R.string.main_locationRationale, 7);
		assertEquals(before + 1, ShadowAlertDialog.getShownDialogs().size());
		final AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.main_locationRationale), shadowOf(rationale).getMessage().toString());
		// The request code is still the 1 from onCreate: showing the rationale made no request of
		// its own.
		assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);

		rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		final PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		// 7 is the code given above, so this request came from the rationale's OK.
		assertEquals(7, request.requestCode);
		assertArrayEquals(new String[] { location }, request.requestedPermissions);
	}

	@Test
	public void replacerRules() {
		final TextReplacer replacer = new TextReplacer("@a@ x @a@@a@");
		// The replacement contains the target, yet nothing loops: the search resumes after each
		// replaced occurrence, so inserted text is never scanned again.
		replacer.replaceAll("@a@", "[@a@]");
		assertEquals("[@a@] x [@a@][@a@]", replacer.toString());
		replacer.replaceAll("missing", "y");
		assertEquals("[@a@] x [@a@][@a@]", replacer.source);

		// Worked case: indexOf from 4 finds "ab" at 5. The occurrences at 0 and 3 start before 4
		// and stay, so "ab-ab" plus "+" gives "ab-ab+".
		assertEquals("ab-ab+", TextReplacer.replace_internal("ab-abab", "ab", "+", 4));
		assertEquals("none", TextReplacer.replace_internal("none", "ab", "+", 0));
		// toString hands back a null source as it is.
		assertNull(new TextReplacer(null).toString());
	}
}
