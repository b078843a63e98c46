package com.pritenix.tabalign.ui.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritenix.logging.Logger;
import com.pritenix.tabalign.R;
import com.pritenix.tabalign.TabAlign;
import com.pritenix.tabalign.help.HelpRenderer;
import com.pritenix.tabalign.storage.AlignmentData;

import java.util.Calendar;

/*
 * Base activity with press feedback, help display and data controller helpers.
 */
public abstract class SmallActivity extends FragmentActivity {
	

	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Keeps red and alpha, scales green to 60% and blue to 20%, so white (255,255,255) shows
		// as (255,153,51) while pressed.
		dimFilter = new ColorMatrixColorFilter(new float[]{
			1f ,  0, 0, 0, 0,
			0 , .6f, 0, 0, 0,
			0 ,  0, .2f, 0, 0,
			0 ,  0, 0, 1f, 0
		});

		pressListener = new PressFeedbackListener();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}
	
    /**
     * Wrap the supplied layout in a new FrameLayout.
     */
	@Override
	public void setContentView(int layoutResID) {
		// Only this int overload wraps: the layout becomes the single child of a new FrameLayout.
		// Passing a View to setContentView skips the wrapping.
		ViewGroup parent = new FrameLayout(this);
		getLayoutInflater().inflate(layoutResID, parent);
		super.setContentView(parent);
	}

	/*
	 * Bind an onClick listener to the given view
	 */
	public void bindClickListener(View button, View.OnClickListener listener) {
		// A null view is skipped, so ids missing from the current layout can be bound without
		// checks.
		if (button != null) {
 			button.setOnClickListener(listener);
			// Every bound view also gets the shared press-feedback listener. It is created in
			// onCreate, so binding must happen after super.onCreate.
			button.setOnTouchListener(pressListener);
		}
	}
	
	/*
	 * Bind an onClick listener to the given view
	 */
	public void bindClickListenerById(int id, View.OnClickListener listener) {
		View button = findViewById(id);
		bindClickListener(button, listener);
	}

	private ColorMatrixColorFilter dimFilter = null;

	/**
	 * Tints a view on ACTION_DOWN and restores it on ACTION_UP. Other actions leave the view as it
	 * is.
	 */
	private class PressFeedbackListener implements View.OnTouchListener {

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					setPressedState(v, true);
					break;
				}
				case MotionEvent.ACTION_UP: {
					setPressedState(v, false);
					break;
				}
			}
			// Returning false leaves the event unconsumed, so the view's own click handling still
			// runs.
			return false;
		}
	}
	
	protected void setPressedState(View v, boolean isPressed) {
		// ImageView is checked first; any view that is neither an ImageView nor a TextView gets no
		// feedback.
		if (v instanceof ImageView) {
			if (isPressed) {
				((ImageView)v).setColorFilter(dimFilter);
			} else {
				((ImageView)v).clearColorFilter();
			}
		} else
		if (v instanceof TextView) {
			Drawable d = v.getBackground();
			if (d != null) {
				if (isPressed) {
					d.setColorFilter(dimFilter);
				} else {
					d.clearColorFilter();
				}
			} else {
				// TextViews without a background drawable get a plain colour instead. Releasing
				// leaves them opaque white, whatever colour they had before.
				if (isPressed) {
					v.setBackgroundColor(Color.argb(0, 0xff, 0x88, 0));
				} else {
					v.setBackgroundColor(Color.argb(255, 0xff, 0xff, 0xff));
				}
			}
		}

		
	}

	private SmallActivity.PressFeedbackListener pressListener = null;
	
	/*
	 * Hook for derived classes; does nothing by default.
	 */
	public void setNoOpClickListener(int id, View.OnClickListener listener) {}

	/**
	 * Helper function to show help when the activity is started
	 * @param helpId resource id of the help image
	 */
	protected void showHelp(int helpId) {
		// Asking shouldShowHelp has side effects: every call stamps LAST_HELP and clears HELP,
		// even when no help view exists.
		if (shouldShowHelp()) {
			ImageView iv = (ImageView) findViewById(R.id.imageHelp);
			if (iv != null) {
				HelpRenderer.showHelp(this, helpId, iv);
				setViewShown(iv, true);
			}
		}
	}

	/**
	 * Helper function to control showing and hiding a view
	 * @param v view to show or hide
	 * @param b show or hide
	 */
	protected void setViewShown(View v, boolean b) {
		if (v != null) {
			v.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
			v.setClickable(b);
		}
	}

	/**
	 * True when the HELP flag is set or the last stamp is more than 14 days old. With no stored
	 * stamp the time is 0, so help shows on first use. The stamp is renewed on every call, not
	 * only when help is shown.
	 */
	private boolean shouldShowHelp() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		// get the current date/time
		Calendar now = Calendar.getInstance();

		// show the help if we reach the 14th day since we last showed it
		Calendar lastDisplay= Calendar.getInstance();
		long displayTime = 0;
		// getLong throws if the key holds another type; the value then stays 0 and help is due.
		try {
			displayTime = prefs.getLong("LAST_HELP", 0);
		} catch (Exception e) {
			// ignore
		}
		lastDisplay.setTimeInMillis(displayTime);
		// For example, a stamp of day 100 gives a limit of day 114; help shows only after that.
		lastDisplay.add(Calendar.DATE, 14);

		// save the current help time
		editor.putLong("LAST_HELP", now.getTimeInMillis());

		// show the help if the HELP preference is set
		boolean hasHelp = false;
		try {
			hasHelp = prefs.getBoolean("HELP", false);
		} catch (Exception e) {
			// ignore
		}

		// but clear the flag
		editor.putBoolean("HELP", false);

		// commit writes synchronously, so the next call already sees the new stamp and the cleared
		// flag.
		editor.commit();

		return hasHelp || (now.getTimeInMillis() > lastDisplay.getTimeInMillis());
	}

	/**
	 * Reload the data controller for the file named in the intent extras,
	 * keeping the reversed flag of the current one
	 * @return the opened AlignmentData object
	 */
	public AlignmentData openController() {
		AlignmentData mDataController = null;

		try {
			// Reloading replaces the controller, so the reversed flag is read from the current one
			// first and reapplied.
			boolean reversed = false;
			mDataController = getController();
			if (mDataController != null) {
				reversed = mDataController.isReversed();
			}
			
			String fname = getIntent().getStringExtra("fileName");
			mDataController = ((TabAlign) getApplicationContext()).reload(this, fname);
			mDataController.setReversed(reversed);
		} catch (Exception e) {
			// On failure this returns whatever was last assigned: the controller from before the
			// reload, or null.
			Logger.logException(e);
		}
		
		return mDataController;
	}
	
	/**
	 * Get the data controller
	 * @return the opened AlignmentData object
	 */
	public AlignmentData getController() {
		AlignmentData mDataController = null;
		try {
			String fname = getIntent().getStringExtra("fileName");
			// Returns null if the application lookup or load throws. Callers must handle null.
			mDataController = ((TabAlign) getApplicationContext()).loadOrDefault(this, fname);
		} catch (Exception e) {
			Logger.logException(e);
		}
		return mDataController;
	}

	/**
	 * Close the data controller.
	 */
	public void closeController(AlignmentData controller) {
		// Saves whatever the application holds for this intent's file name. Errors are logged, not
		// rethrown.
		try {
			String fname = getIntent().getStringExtra("fileName");
			((TabAlign) getApplicationContext()).saveAsync(this, fname);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

}
