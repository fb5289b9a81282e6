/*
 * Base activity that initializes the native library when created and lazily builds one
 * DialogHelper per activity for dialog boxes. It can also copy a layout's background colour onto
 * the window content view. Subclasses must call super.onCreate so that ObvodexLib.initialize runs.
 */
package org.obvodex.android.license;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import org.obvodex.android.jni.ObvodexLib;
import org.obvodex.android.netmonitor.free.R;
import org.obvodex.android.util.DialogHelper;

public class BaseActivity extends Activity {
	
	/**
	 * Requires a view with id layout whose background is a ColorDrawable; a missing view or
	 * another drawable type throws at the cast.
	 */
	protected final void syncBackgroundColor() {
		final View rootView = getWindow().getDecorView();
		final View content = rootView.findViewById(android.R.id.content);
		
		final View layout = findViewById(R.id.layout);
		final int color = ((ColorDrawable) layout.getBackground()).getColor();
		
		content.setBackgroundColor(color);
	}
	
	private DialogHelper dialogHelper = null;
	
	private WebView webView = null;
	
	private String text = null;
	
	/**
	 * Get the DialogHelper object instance, to create dialog boxes
	 * 
	 * @return
	 * The DialogHelper instance
	 * 
	 * @see {@link DialogHelper#showHelpDialog(int, int, int)}
	 * @see {@link DialogHelper#showEulaDialog(android.os.Handler)}
	 */
	public final DialogHelper getDialogHelper() {
		// The helper is created on first request and reused afterwards; the check is not
		// synchronized.
		if (dialogHelper == null) {
			dialogHelper = new DialogHelper(this);
		}
		
		return dialogHelper;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ObvodexLib.initialize(this);
	}
}
