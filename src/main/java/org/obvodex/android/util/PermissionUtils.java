package org.obvodex.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import org.obvodex.android.license.BaseActivity;

public abstract class PermissionUtils {
	/**
	 * Returns the {@link PackageInfo} of the context's own package
	 * 
	 * @param context
	 * @return
	 * - the PackageInfo
	 * @throws IllegalStateException
	 * If PackageInfo is not available
	 */
	public static PackageInfo getPackageInfo(final Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			// Wraps the checked exception so callers need not declare it. The original is kept as
			// the cause.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	/**
	 * Requests the permission again once the rationale dialog box has been acknowledged
	 */
	private static final class PermissionHandler extends Handler {
		/**
		 * A weak reference, so a pending message does not keep the activity alive.
		 */
		private final WeakReference<BaseActivity> activityRef;
		private final String permission;
		private final int requestCode;
		
		public PermissionHandler(final BaseActivity activity, final String permission, final int requestCode) {
			this.activityRef = new WeakReference<BaseActivity>(activity);
			this.permission = permission;
			this.requestCode = requestCode;
		}
		
	    @Override
		public final void handleMessage(final Message msg) {
	    	final BaseActivity activity = activityRef.get();
	    	// If the activity was collected before OK was clicked, the request is silently
	    	// dropped.
	    	if (activity != null) {
	    		switch (msg.what) {
	    		case 264: // request the permission again
	    			// Passing 0 as the message id skips the rationale branch, so the call goes
	    			// straight to requestPermissions and cannot loop back into the dialog.
	    			PermissionUtils.requestPermission(activity, permission, 0, requestCode);
	    			break;
	    		default:
	    			break;
	    		}
	    	}
		}
	    
	}

	/**
	 * This method requests a permission in a way that is compatible with SDK 23's runtime permission<br>
	 * If the platform version is &lt; 23, an UnsupportedOperationException is thrown. So, if you support old platforms, you have to check
	 * {@link Build.VERSION#SDK_INT} to ensure it does not call this method for older platforms.<br>
	 * <br>
	 * This method need to be called from the {@link BaseActivity} subclass which is requiring the permission
	 * 
	 * @param activity
	 * The {@link BaseActivity} that requests the permission
	 * @param permission
	 * The permission to request
	 * @param explanationMessageResId
	 * The resource id of a message explaining the user why we need the permission (0 for none) ; the message will be displayed in the dialog box built for that purposes
	 * @param requestCode
	 * The arbitrary code that identifies this request
	 * 
	 * @see {@link PermissionHandler}
	 */
	public static void requestPermission(final BaseActivity activity, final String permission, final int explanationMessageResId, final int requestCode) {
		// Runtime permissions start at API 23 (M). Callers must check SDK_INT themselves, or this
		// throws.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			throw new UnsupportedOperationException("Queried a runtime permission on an API " + Build.VERSION.SDK_INT + " platform.");
		}
		else if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			// The rationale is shown only when a message was given and the system asks for one.
			// Otherwise the permission is requested directly.
			if ((explanationMessageResId != 0) && activity.shouldShowRequestPermissionRationale(permission)) {
				final Handler postLoadMessageHandler = new PermissionHandler(activity, permission, requestCode);
				// Explain why the permission is needed, then request it again on the click of OK
				final DialogHelper diagHelp = activity.getDialogHelper();
				final int titleResId = AppResources.StringRes.permission_rationaleDialogBox_title;
				final int okTextResId = AppResources.StringRes.permission_rationaleDialogBox_OK;
				// Each lookup re-reads the weak reference. If it has been cleared at any step, no
				// dialog is shown and no request is made.
				final Activity messageActivity = diagHelp.activityRef.get();
				if (messageActivity != null) {
					final String message = messageActivity.getString(explanationMessageResId);
					final Activity labelActivity = diagHelp.activityRef.get();
					if (labelActivity != null) {
						final String title = labelActivity.getString(titleResId);
						final String okText = labelActivity.getString(okTextResId);
						final Activity dialogActivity = diagHelp.activityRef.get();
						// Showing a dialog on a finishing activity would fail, so nothing is shown
						// then.
						if ((dialogActivity != null) && !dialogActivity.isFinishing()) {
							final AlertDialog.Builder builder = new AlertDialog.Builder(dialogActivity);
							// The dialog cannot be cancelled, so only OK leads on, and OK sends
							// the message that requests the permission again.
							builder.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(okText, new DialogInterface.OnClickListener() {
				                @Override
								public final void onClick(final DialogInterface dialog, final int which) {
				                    if (postLoadMessageHandler != null) {
				                    	postLoadMessageHandler.sendEmptyMessage(264);
				                    }
				                    dialog.dismiss();
				                }
				            });
							builder.create().show();
						}
					}
				}
			}
			else {
				activity.requestPermissions(new String[] { permission }, requestCode);
			}
		}
		// we already have the rights
	}
}
