/*
 * Turns boot and connectivity broadcasts into start requests for MonitorService, with a "key"
 * extra naming which one arrived; a static switch silences the receiver for the whole process.
 */
package org.obvodex.android.netmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Wakes the monitoring service at boot ("autostart") and on connectivity changes
 * ("connectivity"), while enabled.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
	private static boolean enabled = true;

	public static void setEnabled(final boolean state) {
		ConnectivityReceiver.enabled = state;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (enabled) {
			// Every action other than boot completed is treated as a connectivity change.
			final String key = Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ? "autostart" : "connectivity";
			context.startService(new Intent(context, MonitorService.class).putExtra("key", key));
		}
	}
}
