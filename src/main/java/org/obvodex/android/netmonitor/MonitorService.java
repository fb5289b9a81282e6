/*
 * Runs the background monitoring of the sites whose monitor flag is set, keeping one MonitorThread
 * per site and reconciling that list with the database on each explicit start, autostart or
 * confirmed refresh. Threads report back through sendCountdown, sendStatusMessage and
 * notifyStatusChange, which forward Handler messages to whichever countdown handler is set and
 * post system notifications. Every outgoing message or notification is gated by the static
 * notificationsEnabled flag and first triggers a license check whose failure, delivered to
 * ServiceHandler, disables the flags, stops the service and exits. updateNetworkState tracks the
 * last known network state so a notification is posted only when it changes.
 */
package org.obvodex.android.netmonitor;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.obvodex.android.common.dialogs.ConfirmDialog;
import org.obvodex.android.util.license.LicenseBase;
import org.obvodex.android.util.net.NetworkUtils;
import org.obvodex.android.jni.ObvodexLib;
import org.obvodex.android.netmonitor.database.SitesDao;
import org.obvodex.android.netmonitor.free.R;
import org.obvodex.android.netmonitor.helpers.ChannelFactory;
import org.obvodex.android.netmonitor.helpers.MonitorThread;
import org.obvodex.android.netmonitor.helpers.MonitoredSite;
import org.obvodex.android.netmonitor.helpers.Settings;
import org.obvodex.android.netmonitor.helpers.StatRecord;

public class MonitorService extends Service {
	private final IBinder binder = new LocalBinder();
	NotificationManager notificationManager = null;
	private SitesDao database = null;
	public List<MonitorThread> monitors = null;
	private Handler serviceHandler = null;
	private Handler countdownHandler = null;
	private boolean networkOperational = true;
	/**
	 * Static, so it is shared by every instance and survives a service restart in the same
	 * process; once set false by a failed license check, no countdown, status message or
	 * notification is sent.
	 */
	private static boolean notificationsEnabled = true;

	public static void setEnabled(final boolean state) {
		MonitorService.notificationsEnabled = state;
	}

	/**
	 * Static nested class holding the service explicitly, so the handler does not capture the
	 * outer instance implicitly; it is the handler passed to every license check.
	 */
	private static final class ServiceHandler extends Handler {
		private final Service service;

		private ServiceHandler(final Service service) {
			this.service = service;
		}

		@Override
		public final void handleMessage(final Message msg) {
			switch (msg.what) {
				// License check failed: stop everything and quit.
				case 1029:
					// Both flags are cleared before stopSelf so that monitor threads still running
					// send nothing more while the service shuts down.
					MonitorService.setEnabled(false);
					ConnectivityReceiver.setEnabled(false);
					this.service.stopSelf();
					LicenseBase.exitApp();
					break;
			}
		}
	}

	/**
	 * Builds a fresh list rather than editing monitors in place: a site already watched keeps its
	 * running thread, a new site gets a started thread, and any old monitor left unmatched is
	 * asked to stop. The first call finds monitors null and so creates a thread for every enabled
	 * site.
	 */
	private void refreshMonitors() {
		final List<MonitorThread> newMonitors = new ArrayList<MonitorThread>(10);

		final List<MonitoredSite> sites = this.database.findSites("monitor_enabled != 0", null);
		final int nbSites = sites.size();

		int nbMonitors = this.monitors == null ? 0 : this.monitors.size();
		for (int i = 0; i < nbSites; i++) {
			final MonitoredSite site = sites.get(i);
			boolean found = false;
			for (int n = 0; !found && n < nbMonitors; n++) {
				final MonitorThread monitor = this.monitors.get(n);
				final MonitoredSite monitoredSite = monitor.site;
				if ((found = monitoredSite.isSameAs(site))) {
					// isSameAs ignores the id, which an import renumbers: the messages and rows go by it.
					monitoredSite.siteId = site.siteId;
					newMonitors.add(monitor);
					Log.i("MonitorService","Keeps monitoring " + monitoredSite.url + ".");
				}
			}
			if (!found) {
				final MonitorThread monitor = new MonitorThread(this, site);
				monitor.thread.start();
				newMonitors.add(monitor);
				Log.i("MonitorService","Created monitor for " + monitor.site.url + ".");
			}
		}

		// Each kept monitor was added to newMonitors itself, so it matches here and only monitors
		// whose site is no longer enabled get stopRequested.
		for (int i = 0; i < nbMonitors; i++) {
			final MonitorThread monitor = this.monitors.get(i);
			boolean found = false;
			for (int n = 0, siz = newMonitors.size();!found && n < siz; n++) {
				final MonitorThread newMonitor = newMonitors.get(n);
				if ((found = monitor.site.isSameAs(newMonitor.site))) {
					break;
				}
			}
			if (!found) {
				// Only a request flag; the thread is not joined or interrupted here.
				monitor.stopRequested = true;
				Log.i("MonitorService", "Stopped monitor for " + monitor.site.url + ".");
			}
		}

		this.monitors = newMonitors;
	}

	private void ensureReceiverRegistered() {
		// Runs on every outgoing message or notification; a failure arrives later as message 1029
		// on serviceHandler.
		LicenseBase.checkLicense(this, ChannelFactory.class, this.serviceHandler);
	}

	/**
	 * Assumes monitors is non-null, which holds only after refreshMonitors has run at least once.
	 */
	public final void updateAllMonitors() {
		final int nbMonitors = this.monitors.size();
		for (int i = 0; i < nbMonitors; i++) {
			final MonitorThread monitor = this.monitors.get(i);
			sendCountdown(monitor);
			sendStatusMessage(monitor);
		}
	}

	public final void refreshAfterActivity(Activity source) {
		// Dialog id 1; only the positive answer reloads the monitors from the database, the
		// negative answer leaves them as they are.
		ConfirmDialog.show(source, 1, new ConfirmDialog.Listener() {
			@Override
			public final void onNegative() {	}
			
			@Override
			public final void onPositive() {
				MonitorService.this.refreshMonitors();
			}
		});
	}

	public final class LocalBinder extends Binder {
		public MonitorService getService() {
			return MonitorService.this;
		}
	}

	@Override
	public IBinder onBind(final Intent i) {
		return this.binder;
	}

	@Override
	public void onCreate() {
		// Everything the other methods use is set up here, so they rely on onCreate having run
		// first.
		this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		this.database = new SitesDao(this);
		this.database.openWritableDatabase();
		this.serviceHandler = new ServiceHandler(this);
		ObvodexLib.initialize(this);
	}

	@Override
	public void onDestroy() {
		// Only flags each thread; the threads are not waited for before the databases are closed.
		if (this.monitors != null) {
			for (final MonitorThread monitor : this.monitors) {
				monitor.stopRequested = true;
			}
		}
		this.notificationManager.cancelAll();
		StatRecord.closeDatabase();
		this.database.close();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A null intent is what the system passes when it restarts a START_STICKY service, so that
		// case falls through to the explicit-start branch and rebuilds the monitors.
		final Bundle extras = intent == null ? null : intent.getExtras();

		// Loading settings of the last execution in memory.
		SettingsActivity.loadSettings(this);

		if (extras != null) {
			final String key = extras.getString("key");
			Log.i("MonitorService", "Monitoring service wakes up due to broadcast event: " + key);
			if (key != null) {
				// False means a real change, so a connectivity broadcast can post the network
				// notification.
				if (key.equals("connectivity")) {
					updateNetworkState(false);
				} else {
					if (key.equals("autostart")) {
						// With autostart off, the service disables the connectivity receiver and
						// stops instead of monitoring. Keys other than connectivity and autostart
						// are only logged.
						if (!Settings.autoStart) {
							ConnectivityReceiver.setEnabled(false);
							stopSelf();
							
						} else {
							refreshMonitors();
						}
					}
				}
			} else {
				Log.w("MonitorService", "null value received at starting time");
			}
		} else {
			Log.i("MonitorService", "Monitoring service wakes up due to explicit start.");
			refreshMonitors();
		}

		return START_STICKY;
	}

	/**
	 * Synchronized together with the two senders, so the handler cannot be swapped between their
	 * null check and sendMessage.
	 */
	public final synchronized void setCountdownHandler(final Handler h) {
		this.countdownHandler = h;
	}

	/**
	 * Sends the current timeout of a monitor thread to the current countdown handler.
	 */
	public final synchronized void sendCountdown(final MonitorThread monitor) {
		if ((notificationsEnabled) && (this.countdownHandler != null)) {
			ensureReceiverRegistered();
			// Message what 1 is a countdown: arg1 is the site id narrowed to int, arg2 the seconds
			// left.
			final Message msg = Message.obtain();
			msg.what = 1;
			msg.arg1 = (int)monitor.site.siteId;
			// Negative remainders clamp to zero and the division truncates: a check due in 4500 ms
			// sends 4, one overdue by 300 ms sends 0.
			msg.arg2 = (int)(Math.max(monitor.nextCheckTime - System.currentTimeMillis(), 0L) / 1000L);
			this.countdownHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Notifies that the status of a monitor thread has changed. 
	 */
	public final void notifyStatusChange(final MonitorThread monitor, final boolean notify) {
		// The in-app status message goes out even when notify is false; only the system
		// notification depends on it.
		sendStatusMessage(monitor);

		if ((notify) && (notificationsEnabled)) {
			ensureReceiverRegistered();
			final int status = monitor.status;
			final int icon;
   	        int contentText;
   	     
   	        // Status 2 shows the down icon and text, 3 the up ones, and any other value the
   	        // unknown ones.
   	        switch (status) {
   	        	case 2:
   	        		icon = R.drawable.status_down;
   	        		contentText = R.string.notification_down_ticker;
   	        		break;
   	        	case 3:
   	        		icon = R.drawable.status_up;
   	        		contentText = R.string.notification_up_ticker;
   	        		break;
   	        	default:
   	        		icon = R.drawable.status_unknown;
   	        		contentText = R.string.notification_unknown_ticker;
   	        		break;
   	        }
   	        final StringBuilder sbTitle = new StringBuilder(200);
   	        final MonitoredSite site = monitor.site;
   	        // A null url becomes an empty string. For url "site" and login "bob" the title is
   	        // "site (bob) " followed by the ticker text; with no login the parenthesis is left
   	        // out.
   	        sbTitle.append(site.url != null ? site.url : "").append(" ");
   	        if ((site.login != null) && (site.login.length() > 0))
   	        	sbTitle.append("(").append(site.login).append(") ");
   	        final String title = sbTitle.append(this.getString(contentText)).toString();
   	        
   	        final Intent notificationIntent = new Intent(this, NetMonitorMain.class);
	        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
	        // notification that opens the main screen.
	        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
   	        
   	        final Notification notification = new Notification.Builder(this)
	   	        .setContentIntent(contentIntent)
	   	        .setSmallIcon(icon)
	   	        .setContentTitle(title)
	   	        .setContentText(monitor.statusMessage)
	   	        .setTicker(title)
	   	        .setWhen(System.currentTimeMillis())
	   	        .build();
   	        
   	        if (site.alertOnUp)
   	        	notification.defaults |= Notification.DEFAULT_LIGHTS;
   	        if (site.alertOnDown)
   	        	notification.defaults |= Notification.DEFAULT_VIBRATE;
   	        if (site.alertOnError)
   	        	notification.defaults |= Notification.DEFAULT_SOUND;
   	     	
	        // Keyed by site id, so each site has one notification that every new status replaces.
	        this.notificationManager.notify((int)site.siteId, notification);
		}
	}

	public final synchronized void sendStatusMessage(final MonitorThread monitor) {
		if ((notificationsEnabled) && (this.countdownHandler != null)) {
			ensureReceiverRegistered();
			final Message msg = Message.obtain();
			// Message what 2 carries the status code in arg2 with the site id in arg1.
			msg.what = 2;
			msg.arg1 = (int)monitor.site.siteId;
			msg.arg2 = monitor.status;
			this.countdownHandler.sendMessage(msg); 
		}
	}

	public final boolean updateNetworkState(final boolean isInitializing) {
		final boolean netOp;

		if (NetworkUtils.isNetworkAvailable(this)) {
			final ConnectivityManager connMgr = (ConnectivityManager)this.getSystemService(CONNECTIVITY_SERVICE);
			final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			// Operational means a connection exists and it is either not roaming or roaming is
			// allowed: roaming with runInRoaming false gives false, and a null active network
			// counts as not roaming.
			netOp = !(networkInfo != null && networkInfo.isRoaming()) || Settings.runInRoaming;
		} else {
			netOp = false;
		}

		// Posts only on a real change outside initialization, so repeated broadcasts with the same
		// state stay silent.
		if (Settings.networkNotify && (!isInitializing) && (netOp != this.networkOperational) && (notificationsEnabled)) {
			ensureReceiverRegistered();
   	        final int resIcon = netOp ? R.drawable.notif_network_up : R.drawable.notif_network_down;
   	        final String text = this.getString(netOp ? R.string.status_network_available : R.string.status_network_unavailable); 
            final Intent notificationIntent = new Intent(this, NetMonitorMain.class);
	        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
   	        
   	        final Notification notification = new Notification.Builder(this)
	   	        .setContentIntent(contentIntent)
	   	        .setSmallIcon(resIcon)
	   	        .setContentTitle(text)
	   	        .setContentText(text)
	   	        .setTicker(text)
	   	        .setWhen(System.currentTimeMillis())
	   	        .build();
   	        
   	        if (Settings.networkFlashLed)
   	        	notification.defaults |= Notification.DEFAULT_LIGHTS;
   	        if (Settings.networkVibrate)
   	        	notification.defaults |= Notification.DEFAULT_VIBRATE;
   	        if (Settings.networkRing)
   	        	notification.defaults |= Notification.DEFAULT_SOUND;
   	     	
	        // Integer.MAX_VALUE is the one id used for network notifications, so a new one
	        // replaces the previous one instead of stacking.
	        this.notificationManager.notify(Integer.MAX_VALUE, notification);
		}

		// Stored even when no notification was posted, so the next call compares against the state
		// just measured.
		this.networkOperational = netOp;
		return netOp;
	}
}
