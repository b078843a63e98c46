/*
 * Callbacks fired just before a progress dialog shows and when it is dismissed.
 */
package com.pritenix.ui.widget;

public interface DialogListener {
	public void onBeforeShow();
	public void onDismissed();
}
