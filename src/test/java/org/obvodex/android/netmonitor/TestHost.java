package org.obvodex.android.netmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.util.SparseArray;

import java.lang.reflect.Field;

import org.obvodex.android.netmonitor.helpers.StatRecord;
import org.obvodex.android.util.concurrent.Countdown;
import org.obvodex.android.util.concurrent.OperationScheduler;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What the tests need of the host beside Robolectric: the system's part for the service, waiting
 * for the app's worker threads, and a clean state between tests.
 */
final class TestHost {
	private TestHost() {
	}

	/**
	 * Creates and starts MonitorService as the system would, and makes the activities' binds reach
	 * it.
	 */
	static ServiceController<MonitorService> startService() {
		final ServiceController<MonitorService> controller = Robolectric.buildService(MonitorService.class).create().startCommand(0, 1);
		final Application app = RuntimeEnvironment.getApplication();
		// The binder is taken once, here, so every bind in the test reaches this same service
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MonitorService.class), controller.get().onBind(null));
		// As on a phone, unbinding calls no onServiceDisconnected.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		return controller;
	}

	/**
	 * Runs the main looper until the OperationScheduler queues are empty: a job's worker part runs
	 * on its own thread, its finish part on the main looper.
	 */
	static void settle() {
		// The 20-second cap keeps a job that never ends from hanging the test; settle then just
		// returns.
		final long end = System.currentTimeMillis() + 20000;
		do {
			try {
				// The pause gives worker threads time to run before the looper is idled.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idle();
			// A worker posts its finish part before it ends: it is either alive or has posted.
		} while ((busy() || !shadowOf(Looper.getMainLooper()).isIdle()) && System.currentTimeMillis() < end);
	}

	private static boolean busy() {
		for (final Thread t : Thread.getAllStackTraces().keySet()) {
			// Matched by class name, so renaming that nested class makes settle stop waiting for
			// workers.
			if (t.getClass().getName().endsWith("OperationScheduler$QueuedOp") && t.isAlive()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The licence check stays in force: the first screen of a run starts its countdown, which would
	 * end the process minutes later. A finished test lets its jobs end, stops the countdowns it
	 * started, and closes the shared statistics connection on its database.
	 */
	static void cleanUp() {
		// Settling first lets running jobs post and run their finish parts before their queues are
		// dropped.
		settle();
		// The scheduler's queues are static: a job whose finish part a test left unrun would
		// hold its queue for the next tests, as a new process would not.
		try {
			// Looked up by name: if the field is renamed, every test's clean-up fails with
			// IllegalStateException.
			final Field queues = OperationScheduler.class.getDeclaredField("queues");
			queues.setAccessible(true);
			((SparseArray<?>) queues.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		for (final Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof Countdown.Ticker) {
				((Countdown.Ticker) t).stopped = true;
			}
		}
		StatRecord.closeDatabase();
		MonitorService.setEnabled(true);
		ConnectivityReceiver.setEnabled(true);
	}
}
