package org.obvodex.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.obvodex.android.netmonitor.free.R;
import org.obvodex.android.text.TextReplacer;

public final class DialogHelper {
	/**
	 * A weak reference, so this helper, held by the activity, does not keep a destroyed activity
	 * alive.
	 */
	final WeakReference<Activity> activityRef;
	
	/**
	 * Full constructor
	 * 
	 * @param activity
	 * The associated {@link Activity}
	 */
	public DialogHelper(final Activity activity) {
		this.activityRef = new WeakReference<Activity>(activity);
	}
	
	/**
	 * Creates and shows the help dialog box
	 * 
	 * @param titleResId
	 * A Resource Id for the Dialog Box's title (0 for none)
	 * @param helpHtmlResId
	 * A resource id identifying the raw HTML help content
	 * @param okTextResId
	 * A resource id identifying the OK button's label
	 * @return
	 * The shown Alert Dialog
	 */
	public final AlertDialog showHelpDialog(final int titleResId, final int helpHtmlResId, final int okTextResId) {
		AlertDialog alertDialog = null;

		final Activity activity = activityRef.get();
		if (activity != null) {
			try {
				// Showing a dialog on a finishing activity would fail, so nothing is shown and
				// null is returned.
				if (!activity.isFinishing()) {
					final WebView web = new WebView(activity);
					
					final InputStream is = activity.getResources().openRawResource(helpHtmlResId);
					final String htmlContent = StreamUtils.readToString(is);
					is.close();
					final PackageInfo packageInfo = PermissionUtils.getPackageInfo(activity);
					
					final TextReplacer replacer = new TextReplacer(htmlContent);
					// Replaces the placeholders in the HTML with the app version name and the help
					// stylesheet before loading it.
					replacer.replaceAll("@versionName@", packageInfo.versionName);
					final InputStream css = activity.getResources().openRawResource(
							AppResources.StyleRes.style_help
					);
					replacer.replaceAll("@cssHelp", StreamUtils.readToString(css));
					css.close();
					
					// The data is loaded with no base URL, so the page can only use the inlined
					// content.
					web.loadData(replacer.toString(), "text/html; encoding=UTF-8", null);
				
					final AlertDialog.Builder dialHelp = new AlertDialog.Builder(activity);
					dialHelp.setView(web).setCancelable(false).setPositiveButton(okTextResId, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					});
					
					// A title id of 0 means no title is set.
					if (titleResId != 0) {
						dialHelp.setTitle(titleResId);
					}
	
					alertDialog = dialHelp.create();
					alertDialog.show();
				}
		    }
		    catch (final Exception e) {
		    	Log.e(getClass().getName(), "catch help", e);
		    }
		}

	    return alertDialog;
	}
	
	/**
	 * Creates and shows the EULA acceptation dialog box
	 * 
	 * @param handler
	 * Receives 774 when the EULA is accepted, 519 when it is rejected
	 * @return
	 * The shown Alert Dialog
	 */
	public final AlertDialog showEulaDialog(final Handler handler) {
		AlertDialog alertDialog = null;

		final Activity activity = activityRef.get();
		if (activity != null) {
			try {
				if (!activity.isFinishing()) {
					final WebView web = new WebView(activity);
				
					// The EULA page is read whole from the raw resource and shown as is, with no
					// placeholder replacement.
					final InputStream is = activity.getResources().openRawResource(R.raw.eula);
				
					web.loadData(StreamUtils.readToString(is), "text/html; encoding=UTF-8", null);
					is.close();
		
					final AlertDialog.Builder dialEula = new AlertDialog.Builder(activity);
					dialEula.setTitle(R.string.EULA_title);
					dialEula.setView(web);
					// Not cancellable, so the user must choose agree or disagree, and the handler
					// always gets 774 or 519.
					dialEula.setCancelable(false);
					dialEula.setPositiveButton(R.string.EULA_agree, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int which) {
							handler.sendEmptyMessage(774);
							dialog.dismiss();
						}
					});
		
					dialEula.setNegativeButton(R.string.EULA_disagree, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int which) {
							handler.sendEmptyMessage(519);
							dialog.dismiss();
						}
					});
			
					alertDialog = dialEula.create();
					alertDialog.show();
				}
		    }
		    catch (final Exception e) {
		    	Log.e(getClass().getName(), "catch EULA", e);
		    }
		}

	    return alertDialog;
	}
}
