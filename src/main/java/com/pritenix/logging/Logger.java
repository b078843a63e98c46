package com.pritenix.logging;

import android.content.Context;
import android.util.Log;

/**
 * Trace and usage log of the app. Every entry goes to android.util.Log under one tag.
 */
public class Logger {

	private static final String TAG = "TabAlign";

	/** Usage events; their names are the logged text. */
	public enum LogEvent {
		NEW, SETTINGS, OPTOUT, REPORT_VIEW, REPORT_SHARE,
		MEAS_START, DEMO_START, MEAS_ELLI, DEMO_ELLI, MEAS_SOFT, DEMO_SOFT, MEAS_MOVE, DEMO_MOVE
	}

	/** Logs the parts separated by blanks, e.g. a label and its value. */
	public static void log(Object... parts) {
		StringBuilder text = new StringBuilder();
		for (Object part : parts) {
			if (text.length() > 0) {
				text.append(' ');
			}
			text.append(part);
		}
		Log.d(TAG, text.toString());
	}

	public static void logMessage(String message) {
		Log.i(TAG, message);
	}

	public static void logData(Object data) {
		Log.d(TAG, "Data: " + data);
	}

	public static void logController(Object controller) {
		Log.d(TAG, "Controller: " + controller);
	}

	public static void logMeasurement(Object measurement) {
		Log.d(TAG, "Measurement: " + measurement);
	}

	public static void logEvent(String event) {
		Log.i(TAG, "Event: " + event);
	}

	public static void logException(Throwable error) {
		Log.e(TAG, String.valueOf(error), error);
	}

	public static void logHelpImage(int drawableId) {
		Log.i(TAG, "Help image: " + drawableId);
	}

	public static void logHelpView(int drawableId) {
		Log.i(TAG, "Help view: " + drawableId);
	}

	/** android.util.Log keeps nothing back, so there is nothing to write out. */
	public static void flush(Context context) {
	}
}
