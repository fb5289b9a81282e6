package org.obvodex.android.common.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.obvodex.android.netmonitor.free.R;

/**
 * Asks the user a yes / no question and hands the answer to a listener.
 */
public final class ConfirmDialog {

	/**
	 * The dialog cannot be cancelled, so each shown dialog ends in exactly one of these two calls.
	 */
	public interface Listener {
		void onPositive();

		void onNegative();
	}

	private ConfirmDialog() {
	}

	/**
	 * @param question 1: whether to reload the running monitors with the changed sites
	 */
	public static void show(final Activity activity, final int question, final Listener listener) {
		final int message;
		// An unknown question throws before any dialog is built or shown.
		switch (question) {
			case 1:
				message = R.string.confirm_reloadMonitors;
				break;
			default:
				throw new IllegalArgumentException("Unknown question " + question);
		}

		// Back or a touch outside does not close it; only the two buttons do.
		new AlertDialog.Builder(activity)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialog, final int which) {
					listener.onPositive();
				}
			})
			.setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialog, final int which) {
					listener.onNegative();
				}
			})
			.show();
	}
}
