/*
 * Settings screen built from R.xml.preferences. It reads the running version code and name once at
 * creation. Each resume hides the rate entry when the stored "RATED" version is at least the
 * current one, refreshes list summaries for every stored key, shows the version name, and
 * registers a change listener that onPause removes again. Taps on the rate and link entries start
 * external views before normal preference handling continues.
 */
package com.pritenix.tabalign.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.pritenix.logging.Logger;
import com.pritenix.tabalign.R;

import java.util.Map;
import java.util.Set;

public class TabAlignPreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    
	private SharedPreferences sharedPrefs = null;

	/* full package name of the app */
	private String packageName = null;
	/**
	 * Both keep these defaults if the package lookup fails. With versionCode 0, hideRateIfRated
	 * compares the default RATED value of 0 with 0 and hides the rate entry.
	 */
	private String versionName = "";
	private int versionCode = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		packageName = this.getPackageName();
		
		// Grab the running version
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
			versionCode = packageInfo.versionCode;
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.logException(e);
		}

		// The version fields are filled before the preference tree is inflated. onResume reads
		// them once the tree exists.
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Logger.logMessage("Resume Preferences");
		
        // Hide the rate menu if we already rated this version.
		hideRateIfRated();

		// update the summaries of all stored preferences
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	    // Only keys that have a stored value are refreshed. A list preference that was never saved
	    // keeps the summary from the XML.
	    Map<String, ?> allPreferences = sharedPreferences.getAll();
	    Set<String> prefKeys = allPreferences.keySet();
	    for (String key : prefKeys) {
	        updateSummary(key);
	    }

	    // update the version number
	    Preference versionPref = findPreference("VERSION");
	    if (versionPref != null) {
	    	versionPref.setSummary(versionName);
	    }
	    
	    // register the listener for changes
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	// we have a change in preference, so show new preference value
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The summary is refreshed first. The opt-out event is logged only when "BUGS" is false;
		// because the default is true, a missing value is not logged as an opt-out.
		updateSummary(key);
		
		if (sharedPreferences != null) {
			if ("BUGS".equals(key)) {
				if (!sharedPreferences.getBoolean(key, true)) {
			        Logger.logEvent(Logger.LogEvent.OPTOUT.toString());
				}
			}
		}
	}
	
	private void updateSummary(String key) {
        Preference preference = findPreference(key);
        // Only list preferences get a summary. Other types, and keys with no matching preference
        // (where instanceof fails on null), are skipped. For example, title "Units" with entry
        // "Metric" becomes "Units (Metric)".
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            String title = (String) listPreference.getTitle();
            CharSequence entry = listPreference.getEntry();
            preference.setSummary(title + " (" + entry + ")");
        }
	}
	
	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		
		String key = preference.getKey();
		
		// The store app is tried first. If starting it throws, for example because no activity
		// handles the market URI, the store web page is tried instead. RATED is then saved as the
		// current versionCode whether or not either start worked.
		if ("RATE".equals(key)) {
			boolean hasBeenRated = false;
			// try the store app first
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse("market://details?id=" + packageName)));
				hasBeenRated = true;
			} catch (Exception e) {
				Logger.logException(e);
			}
			// fall back to the store web page
			if (!hasBeenRated) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, 
					Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
				} catch (Exception e) {
					Logger.logException(e);
				}
			}
			// Remember that they rated it.
			sharedPrefs.edit().putInt("RATED", versionCode).commit();
		} else
		if ("LINK_MAIN".equals(key)) {
			// A failure to open the link is caught and discarded without logging.
			try {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setData(Uri.parse(getResources().getString(R.string.link_pritenix)));
				startActivity(intent);
			} catch (Exception e) {}
		} else
		if ("LINK_TAB".equals(key)) {
			try {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setData(Uri.parse(getResources().getString(R.string.link_tabalign)));
				startActivity(intent);
			} catch (Exception e) {}
		}

		// The superclass handles every click, including the ones handled above, and its return
		// value is passed back.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/** 
	 * Sees if the user has rated this version, if so hides the rate menu items
	 */
	private void hideRateIfRated() {
		if (sharedPrefs != null) {
	        // The entry is hidden when the stored version is at least the current one. For
	        // example, RATED 12 with versionCode 12 hides it, and after an update to 13 it shows
	        // again. RATE is removed only if it sits in the "cat_extra" category.
	        if (sharedPrefs.getInt("RATED", 0) >= versionCode) {
	            PreferenceCategory category = (PreferenceCategory) findPreference("cat_extra");
	            if (category != null) {
	                Preference preference = findPreference("RATE");
	                if (preference != null) {
	                    category.removePreference(preference);
	                }
	            }
	        }
		}
	}

}
