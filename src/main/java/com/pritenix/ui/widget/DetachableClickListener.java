/*
 * Forwards dialog button clicks to a delegate until the dialog window detaches, then drops the
 * delegate so later clicks do nothing. bindToDialog must be called after the dialog is shown, so
 * that its window and decor view exist. Below API 18 binding does nothing and the delegate is
 * kept.
 */
package com.pritenix.ui.widget;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

public final class DetachableClickListener implements DialogInterface.OnClickListener {
    public static DetachableClickListener wrap(DialogInterface.OnClickListener delegate) {
        return new DetachableClickListener(delegate);
    }

    private DialogInterface.OnClickListener listener;

    private DetachableClickListener(DialogInterface.OnClickListener delegate) {
        listener = delegate;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        if (listener != null) {
            listener.onClick(dialogInterface, which);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void bindToDialog(Dialog dialog) {
        // OnWindowAttachListener exists only from API 18, which is why the check is here and the
        // method carries TargetApi.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ViewTreeObserver.OnWindowAttachListener listener = new ViewTreeObserver.OnWindowAttachListener() {
                public void onWindowAttached() {
                    //Nothing
                }

                public void onWindowDetached() {
                    // Clearing the field releases the delegate, even while the dialog still holds
                    // this wrapper.
                    DetachableClickListener.this.listener = null;
                }
            };

            Window window = dialog.getWindow();
            View view = window.getDecorView();
            ViewTreeObserver observer = view.getViewTreeObserver();
            observer.addOnWindowAttachListener(listener);
        }
    }
}
