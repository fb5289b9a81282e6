/*
 * Runs at most one license check at a time: checkLicense builds a checker through the factory
 * class and starts it, and the instance stays set until resetState clears it. resetState also
 * records the time, and no new check may start until 600000 ms (ten minutes) later. exitApp ends
 * the process about a second after it is called.
 */
package org.obvodex.android.util.license;

import android.content.Context;
import android.os.Handler;

public abstract class LicenseBase {

	public static abstract interface Factory {
		public abstract LicenseBase create(final Context context, final Handler handler);
	}

	static String publicKey = "YOUR_LICENSE_PUBLIC_KEY";

	/**
	 * Non-null while a check is running; this blocks a second one from starting.
	 */
	private static LicenseBase instance = null;
	private static long lastFailureTime = 0;

	final Context context;
	final Handler handler;

	protected LicenseBase(final Context context, final Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	protected abstract void start2();

	public static boolean checkLicense(final Context context, final Class<? extends Factory> factory, final Handler handler) {
		return attemptCheck(context, factory, handler);
	}

	public static void exitApp() {
		final Object waiter = new Object();

		new Thread() {
			@Override
			public final void run() {
				try {
					// System.exit sits in finally, so the process exits whether the sleep ends
					// normally or is interrupted.
					sleep(1000);
				}
				catch (InterruptedException e) {
					return;
				}
				finally {
					System.exit(0);
				}
			}
		}.start();

		try {
			// blocks until the thread above terminates the process
			synchronized (waiter) {
				waiter.wait();
			}
		}
		catch (InterruptedException e) {
			// ignored
		}
	}

	private static boolean attemptCheck(final Context context, final Class<? extends Factory> factory, final Handler handler) {
		boolean started = false;

		// With lastFailureTime at 0 the first call always passes the time test; after a reset at
		// time t, calls before t + 600001 return false.
		if ((instance == null) && ((System.currentTimeMillis() - lastFailureTime) > 600000)) {
			try {
				// The factory class needs an accessible no-argument constructor; reflection
				// failures are rethrown as RuntimeExceptions.
				instance = factory.newInstance().create(context, handler);
				instance.start2();

				LicenseBase.class.getName();
				started = true;
			}
			catch (InstantiationException e) {
				throw new RuntimeException("Cannot instantiate factory!", e);
			}
			catch (IllegalAccessException e) {
				throw new RuntimeException("Illegal access to factory constructor!", e);
			}
		}

		return started;
	}

	/**
	 * Called at the end of each check, whatever its outcome, to allow a later one.
	 */
	static void resetState() {
		instance = null;
		lastFailureTime = System.currentTimeMillis();
	}
}
