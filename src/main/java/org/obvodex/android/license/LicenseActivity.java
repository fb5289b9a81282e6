/*
 * Runs the license check at creation and reacts to the result messages with dialogs, new checks or
 * exit. onCreate builds both handlers, then calls checkLicense, which passes getCheckerClass() and
 * resultHandler to LicenseBase. If that returns true, a LicenseChecker thread built with 120 and
 * serverErrorHandler starts. The handlers share the checker field: each result branch stops the
 * running thread and clears the field, and the error branches call startCheck, which starts a
 * checker built with 45 that reports to resultHandler. Rejection, and the dialogs' closing
 * buttons, call onLicenseRejected, finish and LicenseBase.exitApp.
 */
package org.obvodex.android.license;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import org.obvodex.android.util.AppResources;
import org.obvodex.android.util.concurrent.LicenseChecker;
import org.obvodex.android.util.license.LicenseBase;

/**
 * Activity checking the application license (LVL and trial) through {@link LicenseBase} and reacting to the results
 *
 * @see {@link BaseActivity}
 * @see {@link LicenseBase}
 */
public abstract class LicenseActivity extends BaseActivity {
	/**
	 * Receives verdicts from LicenseBase and from every checker started by startCheck.
	 */
	private Handler resultHandler = null;
	
	/**
	 * Only target of the checker started in onCreate.
	 */
	private Handler serverErrorHandler = null;

	/**
	 * Thread now running, if any; every handler branch sets its stopped flag and nulls this field
	 * before acting.
	 */
	private LicenseChecker checker = null;
	
	/**
	 * Must return the application-specific subclass of {@link LicenseBase.Factory}
	 * 
	 * @return
	 * The Class that {@link LicenseBase} uses to check the license
	 * 
	 * @see {@link LicenseBase#checkLicense(android.app.Activity, Class, Handler)}
	 */
	protected abstract Class<? extends LicenseBase.Factory> getCheckerClass();

	/**
	 * Called when the license is rejected, before this activity finishes and the application exits
	 */
	protected abstract void onLicenseRejected();
	
	/**
	 * Overwrites checker without stopping a previous one, so callers clear it first, as each
	 * handler branch does.
	 */
	private void startCheck() {
		this.checker = new LicenseChecker(45, resultHandler);
		this.checker.thread.start();
	}
	
	/**
	 * Returns LicenseBase's result directly; onCreate starts the server checker only when it is
	 * true.
	 */
	public final boolean checkLicense() {
		return LicenseBase.checkLicense(this, getCheckerClass(), resultHandler);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Built before checkLicense because LicenseBase receives resultHandler and may post to it.
		this.serverErrorHandler = new ServerErrorHandler(this);
		this.resultHandler = new ResultHandler(this);
		
		if (checkLicense()) {
			this.checker = new LicenseChecker(120, serverErrorHandler);
			this.checker.thread.start();
		}
	}
	
	/**
	 * Receives {@link LicenseChecker} responses
	 * 
	 * @see {@link LicenseChecker}
	 * @see {@link LicenseBase}
	 */
	private static final class ResultHandler extends Handler {
		/**
		 * Weak reference so queued messages do not keep a finished activity alive; messages
		 * arriving after it is collected are dropped.
		 */
		private final WeakReference<LicenseActivity> activityRef;
		
		public ResultHandler(final LicenseActivity activity) {
			this.activityRef = new WeakReference<LicenseActivity>(activity);
		}
		
	    @Override
		public final void handleMessage(final Message msg) {
	    	final LicenseActivity activity = activityRef.get();
	    	if (activity != null) {
	    		switch (msg.what) {
	    		// Stops the checker, lets the subclass react, then finishes and calls
	    		// LicenseBase.exitApp.
	    		case 2049: // license rejected
	    			if (activity.checker != null) {
	    				activity.checker.thread.stopped = true;
	    				activity.checker = null;
	    			}
	    			
	    			activity.onLicenseRejected();
	    			
	    			activity.finish();
	    			LicenseBase.exitApp();
	    			break;
	    			
	    		// Acceptance only stops the pending checker; the activity keeps running.
	    		case 1539: // license accepted
	    			if (activity.checker != null) {
	    				activity.checker.thread.stopped = true;
	    				activity.checker = null;
	    			}

	    			break;
	    			
	    		// msg.obj must be a String, or the cast in setMessage throws ClassCastException.
	    		case 1284: // checking error, message in msg.obj
	    			if (activity.checker != null) {
	    				activity.checker.thread.stopped = true;
	    				activity.checker = null;
	    			}
	    			
	    			// The dialog is skipped while finishing, but the new check below still starts.
	    			if (!activity.isFinishing()) {
	    		        new AlertDialog.Builder(activity)
	    		        	.setTitle(AppResources.StringRes.lvl_error_title)
	    		        	.setCancelable(false)
	    		        	.setMessage((String) msg.obj)
		    		        .setPositiveButton(AppResources.StringRes.lvl_error_retry, new DialogInterface.OnClickListener() {
		    		            @Override
								public final void onClick(final DialogInterface dialog, final int which) {
		    	    				activity.onLicenseRejected();
		    		    			
		    		    			activity.finish();
		    		    			LicenseBase.exitApp();
		    		            }
		    		        })
		    		        .create()
		    		        .show();
	    			}

	    			// Starts a new checker reporting to resultHandler whether or not the dialog
	    			// was shown.
	    			activity.startCheck();
	    			
	    			break;
	    			
	    		case 1029: // not licensed
	    			if (activity.checker != null) {
	    				activity.checker.thread.stopped = true;
	    				activity.checker = null;
	    			}

	    			if (!activity.isFinishing()) {
		    			// Detect an evaluation build from the end of the package name
		    			final String sharlop = activity.getPackageName();
	    				final char[] charlie = "s4x8.46pq9tg".toCharArray();
	    				final char[] lima = "kypawzrxdhteliayprtcobdkctzj".toCharArray();
	    				final int[] yankee = new int[] {-4, 2, 61, 11, -89, 9};
	    				final int[] echo = new int[] {-16, 59, 8, 0, -51, -4, 100, -9, 114, 5, 8, -41, 12};
	    				final int shift = yankee[1];
	    				final int keyIndex = yankee[2] % 8;
	    				final char base = lima[3];
	    				// Start of the last six characters; a package name shorter than six gives
	    				// a negative offset and charAt can throw StringIndexOutOfBoundsException.
	    				final int offset = sharlop.length() - 6;
	    				int matched;
	    				// Breaks at the first mismatch, so matched counts the leading run of equal
	    				// characters and reaches 6 only on a full match.
	    				for (matched = 0; matched < 6; matched++) {
	    					final int index = yankee[matched] + echo[matched + shift];
	    					if ((char) (charlie[index] - (lima[index + yankee[keyIndex]] - base) % 8) != sharlop.charAt(matched + offset)) {
	    						break;
	    					}
	    				}
	    				final boolean isEvaluation = matched >= 6;
	    				
	    				// For an evaluation build the last package segment is dropped, e.g. a.b.c
	    				// becomes a.b; otherwise the full package name is used.
	    				final String app = isEvaluation ? sharlop.subSequence(0, sharlop.lastIndexOf('.')).toString() : sharlop;
	    			
	    		        new AlertDialog.Builder(activity)
	    		        	.setTitle(AppResources.StringRes.lvl_notLicensed_title)
	    		        	.setCancelable(false)
	    		        	.setMessage(isEvaluation ? AppResources.StringRes.lvl_notLicensed_trialExpired : AppResources.StringRes.lvl_notLicensed_message)
		    		        .setPositiveButton(AppResources.StringRes.lvl_notLicensed_buy, new DialogInterface.OnClickListener() {
		    		            @Override
								public final void onClick(final DialogInterface dialog, final int which) {
		    		            	// The package name is appended directly to the
		    		            	// lvl_notLicensed_marketUrl string, so that resource must end
		    		            	// where an id is expected.
		    		            	final Intent marketIntent = new Intent(
		    		            		Intent.ACTION_VIEW,
		    		            		Uri.parse(activity.getString(AppResources.StringRes.lvl_notLicensed_marketUrl) + app)
		    		            	);
		    		            	activity.startActivity(marketIntent);
		    		            }
		    		        })
		    		        .setNegativeButton(AppResources.StringRes.lvl_notLicensed_exit, new DialogInterface.OnClickListener() {
		    		            @Override
								public final void onClick(final DialogInterface dialog, final int which) {
		    	    				activity.onLicenseRejected();
		    		    			
		    		    			activity.finish();
		    		    			LicenseBase.exitApp();
		    		            }
		    		        })
		    		        .create()
		    		        .show();
	    			}

	    			// As in the error branch, a fresh checker starts even while the dialog is
	    			// showing.
	    			activity.startCheck();
	    			
	    			break;
	    			
	    		default:
	    			break;
	    		}
	    	}
		}
	    
	}
	
	/**
	 * Holds the activity weakly like ResultHandler; only code 2049 is acted on, other codes are
	 * ignored.
	 */
	private static final class ServerErrorHandler extends Handler {
		private final WeakReference<LicenseActivity> activityRef;
		
		public ServerErrorHandler(final LicenseActivity activity) {
			this.activityRef = new WeakReference<LicenseActivity>(activity);
		}
		
	    @Override
		public final void handleMessage(final Message msg) {
	    	final LicenseActivity activity = activityRef.get();
	    	if (activity != null) {
	    		switch (msg.what) {
	    		case 2049:
	    			if (activity.checker != null) {
	    				activity.checker.thread.stopped = true;
	    				activity.checker = null;
	    			}
	    			
	    			if (!activity.isFinishing()) {
	    		        new AlertDialog.Builder(activity)
	    		        	.setTitle(AppResources.StringRes.lvl_error_title)
	    		        	.setCancelable(false)
	    		        	.setMessage(activity.getString(AppResources.StringRes.lvl_error_contactingServer))
		    		        .setPositiveButton(AppResources.StringRes.lvl_error_retry, new DialogInterface.OnClickListener() {

		    		            @Override
								public final void onClick(final DialogInterface dialog, final int which) {
		    	    				activity.onLicenseRejected();
		    		    			
		    		    			activity.finish();
		    		    			LicenseBase.exitApp();
		    		            }
		    		        })
		    		        .create()
		    		        .show();
	    			}

	    			// Replaces the startup checker with one reporting to resultHandler, so later
	    			// verdicts go through ResultHandler.
	    			activity.startCheck();
	    			
	    			break;
	    			
	    		default:
	    			break;
	    		}
	    	}
		}
	}
}
