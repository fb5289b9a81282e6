package org.obvodex.android.util.concurrent;

import android.util.Log;

/**
 * Base class for implementing an asynchronous countdown.
 * 
 * This countdown doesn't take into account the potential delays between the startup and the return of {@link #onTick(int)}.<br />
 * It should not be used for a long time because of the delay drift that it implies. It should only serve for short countdowns, in which case the drift won't be significant.
 * 
 *
 */

public abstract class Countdown {
	long remainingMillis = 0;
	public Ticker thread = null;
	
	/**
	 * Implementation of this method will be called when the ticker reaches 0.
	 */
	public abstract void onFinish();
	
	/**
	 * Implementation of this method will be called every 1000 ms by the ticker (approx.)
	 * @param remainingSeconds seconds left before the end of the countdown
	 */
	public abstract void onTick(int remainingSeconds);
	
	/**
	 * Constructor.
	 * @param seconds duration of the countdown, in seconds.
	 */
	public Countdown(int seconds) {
		// Stored in milliseconds. A zero or negative count gives no tick, only onFinish().
		remainingMillis = seconds * 1000;
		// Created but not started; the owner must start thread.
		thread = new Countdown.Ticker();
	}
	
	public final class Ticker
			extends Thread {
		public volatile boolean stopped = false; 
		
		@Override
		public final void run() {
			// Starts from the value read when run() begins. stopped is checked once per slice, so
			// stopping can take up to a second to show.
			for (long finishTime = remainingMillis; (finishTime > 0) && !stopped; finishTime -= 1000) {
				final long timeSlice = finishTime > 1000 ? 1000 : finishTime;
				// Integer division: with 2500 ms, the ticks report 2, 1 and 0, and the last slice
				// sleeps 500 ms.
				onTick((int) (finishTime / 1000));
				
				try {
					Thread.sleep(timeSlice);
				} catch (InterruptedException e) {
					// An interrupt only shortens the current slice; the count goes on.
					Log.w("Countdown", "Interrupted while sleeping!", e);
				}
			}
			
			// Skipped once stopped is set, even if it was set during the final sleep.
			if (!stopped) {
				onFinish();
			}
		}
	}
}
