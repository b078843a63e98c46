/*
 * Builds, configures and shows a progress dialog in one static call, notifying a shared listener
 * before each show and on each dismissal.
 */
package com.pritenix.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;

public class AppProgressDialog extends ProgressDialog {
	/**
	 * Static, so one listener is shared by every dialog; while it is null, no callbacks fire.
	 */
	private static DialogListener listener = null;
	
	public static AppProgressDialog showProgress (Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
		if (listener != null)
			listener.onBeforeShow();
		AppProgressDialog dialog = new AppProgressDialog (context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}
	
	public static AppProgressDialog showProgress (Context context, CharSequence title, CharSequence message, boolean indeterminate) {
		// Defaults to a non-cancelable dialog.
		return showProgress(context, title, message, indeterminate, false);
	}
	
	public AppProgressDialog(Context context) {
		super(context);
	}
	
	@Override
	public void dismiss() {
		// The listener is notified before the base dismissal runs.
		if (listener != null)
			listener.onDismissed();
		super.dismiss();
	}
}
