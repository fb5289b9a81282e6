/*
 * Checks the license on a background thread started by start2: after a one-second pause it
 * compares the app's package name with an expected name. That name comes from string edits and
 * three rounds of Codec decoding. It then sends message 1539 on a match or 1029 otherwise to the
 * handler. Either way it calls resetState, so the ten-minute wait in LicenseBase begins.
 */
package org.obvodex.android.util.license;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import org.obvodex.android.util.codec.Codec;
import org.obvodex.android.util.codec.CodecException;
import org.obvodex.android.text.TextReplacer;

public final class LicenseChecker extends LicenseBase {

	/**
	 * A Thread can only be started once, so each checker runs a single check.
	 */
	private final CheckThread thread = new CheckThread();

	public LicenseChecker(final Context context, final Handler handler) {
		super(context, handler);
	}

	private boolean verifyPackage() {
		final char[] actual_pkg = super.context.getPackageName().toCharArray();

		try {
			// The edits below run in a fixed order, and the decoding step expects the exact string
			// they produce.
			final TextReplacer replacer = new TextReplacer("VGcxZWVWciZwt5FhWVDA9");
			replacer.replaceAll("G", "E");
			if (replacer.source == null) {
				throw new IllegalStateException("null source string");
			}
			// String.replace() is only used from API level 20 onwards
			if (Build.VERSION.SDK_INT < 20) {
				replacer.source = TextReplacer.replace_internal(replacer.source, "iZwt5", "", 0);
			}
			else {
				replacer.source = replacer.source.replace("iZwt5", "");
			}
			replacer.replaceAll("Z", "Y");

			final String xpected_pkg_enc = replacer.toString();
			final char[] xpected_pkg = Codec.decodeToString(Codec.decodeToString(Codec.decodeToString(xpected_pkg_enc))).toCharArray();

			// compares the tail of the package name, from the last character down to index 1
			boolean pkg_match = true;
			int k_xpected = xpected_pkg.length - 1;
			for (; pkg_match && k_xpected > 0; k_xpected--) {
				pkg_match = (actual_pkg[actual_pkg.length - xpected_pkg.length + k_xpected] == xpected_pkg[k_xpected]);
			}

			return (k_xpected == 0);
		}
		catch (CodecException e) {
			throw new RuntimeException("");
		}
	}

	@Override
	protected final void start2() {
		this.thread.start();
	}

	private final class CheckThread extends Thread {

		private CheckThread() {}

		@Override
		public final void run() {
			try {
				sleep(1000);
			}
			catch (InterruptedException e) {
				// An interruption is only logged; the check goes on without the full pause.
				Log.e(this.getClass().getName(), "InterruptedException while sleeping", e);
			}

			if (verifyPackage()) {
				// A non-Activity context is always notified; an Activity is notified only while it
				// is not finishing.
				final Activity act = (context instanceof Activity) ? (Activity)context : null;
				if ((act == null) || (! act.isFinishing())) {
					handler.sendEmptyMessage(1539);
				}

				// Resetting here lets a later checkLicense call build a fresh checker.
				resetState();
			}
			else {
				final Activity act = (context instanceof Activity) ? (Activity)context : null;
				if ((act == null) || (! act.isFinishing())) {
					handler.sendEmptyMessage(1029);
				}

				// Same reset as on the match branch, so both outcomes begin the same wait.
				resetState();
			}
		}
	}
}
