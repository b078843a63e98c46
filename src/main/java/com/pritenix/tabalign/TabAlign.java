/*
 * Sets up process-wide state when the app starts and keeps one shared alignment-data object in
 * memory. onCreate optionally starts a bug-catcher session from a stored preference, logs the
 * start, publishes the instance for getInstance and fills the static NotificationConfig fields.
 * loadOrDefault, reload and saveAsync share the cached saveManager and use save.bin when no file
 * name is given; saveAsync does nothing until one of the other two has filled the cache.
 */
package com.pritenix.tabalign;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.pritenix.logging.Logger;
import com.pritenix.comm.service.NotificationConfig;
import com.pritenix.tabalign.storage.AlignmentData;
import com.pritenix.tabalign.ui.activity.DashboardActivity;
import com.splunk.mint.Mint;

public class TabAlign extends Application {
	
	/**
	 * Set only in onCreate, so getInstance returns null before the application object has been
	 * created.
	 */
	private static TabAlign instance;

	private AlignmentData saveManager = null;
	
	private Bundle extras = new Bundle();
	
	
	
	public static TabAlign getInstance() {
		return TabAlign.instance;
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
		// Stays off unless the BUGS preference has been stored as true.
		boolean useBugCatcher = sharedPreference.getBoolean("BUGS", false);
		
		// general setup for a bug catcher
		if (useBugCatcher) {
			Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
		}
		
		Logger.log("App Start");
		
		instance = this;
		
		// setup notification logic
		configureNotification(this);
	}
	
	public static String launchedFromService = "LAUNCHED_FROM_SERVICE";
	private void configureNotification(Context context) {
		NotificationConfig.notificationId = 88490;
		NotificationConfig.iconResId = R.drawable.ic_stat_sensor;
		NotificationConfig.enabled = true;
		NotificationConfig.activityClass = DashboardActivity.class;
		NotificationConfig.extraKey = launchedFromService;
		NotificationConfig.title = context.getString(R.string.app_name);
		NotificationConfig.text  = context.getString(R.string.notification_sensor); 
	}
	

	public AlignmentData reload(Context context, String file) {
		// set filename (default save.bin if null)
		if (file == null) {
			file = "save.bin";
		}

		// Writes the file first and then reads it back, replacing the cache with whatever load
		// returns, including null, a case loadOrDefault guards against but this method does not.
		AlignmentData.save(context, file);
		saveManager = AlignmentData.load(context, file);
		return saveManager;
	}


	public AlignmentData loadOrDefault(Context context, String file) {
		// Only the first call touches storage; later calls return the cached object and ignore the
		// file argument. A failed load falls back to a fresh object from AlignmentData.create.
		if (saveManager == null) {
			// set filename (default save.bin if null)
			if (file == null) {
				file = "save.bin";
			}

			// try load save db, if not create it
			saveManager = AlignmentData.load(context, file);

			if (saveManager == null) {
				// create a new save db
				saveManager = AlignmentData.create(this);
			}
		}

		return saveManager;
	}


	// save async
	public void saveAsync(final Context context, String file) {
		// dont store if db is not available
		if (saveManager == null) {
			return;
		}

		// set filename (default save.bin if null)
		if (file == null) {
			file = "save.bin";
		}
		
		// store automatic save db
		final String name = file;
		// The thread reads saveManager when it runs, not when it starts, so a reload in between
		// changes which object is written; saveAsync returns before the write finishes.
		new Thread(new Runnable() {
			@Override
			public void run() {
				saveManager.writeTo(context, name);
			}
		}).start();
	}
	

	public Bundle getExtras() {
		return extras;
	}
}
