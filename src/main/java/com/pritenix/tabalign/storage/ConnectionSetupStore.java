/*
 * Keeps one connection setup in the default shared preferences under seven fixed keys and rebuilds
 * it as a ServiceEvent. load fills a new event from stored values or defaults, and save writes
 * every field, or removes every key when given null so that the next load yields the defaults
 * again.
 */
package com.pritenix.tabalign.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pritenix.comm.service.transport.ServiceEvent;

public class ConnectionSetupStore {
	private final String keyType     = "PREF_CONNECTION_SETUP_TYPE";
	private final String keyName     = "PREF_CONNECTION_SETUP_NAME";
	private final String keyAddress  = "PREF_CONNECTION_SETUP_ADDRESS";
	private final String keyRfModule = "PREF_CONNECTION_SETUP_RFMODULE";
	private final String keySensor   = "PREF_CONNECTION_SETUP_SENSOR";
	private final String keyActive   = "PREF_CONNECTION_SETUP_ACTIVE";
	private final String keyEnabled  = "PREF_CONNECTION_SETUP_ENABLED";
	
	private SharedPreferences preferences;
	
	public ConnectionSetupStore(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public ServiceEvent load() {
		ServiceEvent setup = new ServiceEvent();
		// With nothing stored the result is type DEMO, empty name and address, sensor 0 and all
		// three flags false. The RFMODULE key feeds the setup field, ACTIVE feeds autoStart and
		// ENABLED feeds autoReconnect, the same pairing save uses.
		setup.type  = preferences.getString(keyType,     "DEMO");
		setup.name  = preferences.getString(keyName,     "");
		setup.address = preferences.getString(keyAddress,  "");
		setup.setup = preferences.getBoolean(keyRfModule, false);
		setup.sensorId = preferences.getInt(keySensor,   0);
		setup.autoStart  = preferences.getBoolean(keyActive, false);
		setup.autoReconnect = preferences.getBoolean(keyEnabled, false);
		return setup;
	}
	
	public void save(ServiceEvent setup) {
		SharedPreferences.Editor editor = preferences.edit();
		
		if (setup != null) {
			editor.putString(keyType, setup.type);
			editor.putString(keyName, setup.name);
			editor.putString(keyAddress, setup.address);
			editor.putBoolean(keyRfModule, setup.setup);
			editor.putInt(keySensor, setup.sensorId);
			editor.putBoolean(keyActive, setup.autoStart);
			editor.putBoolean(keyEnabled, setup.autoReconnect);
		} else {
			editor.remove(keyType);
			editor.remove(keyName);
			editor.remove(keyAddress);
			editor.remove(keyRfModule);
			editor.remove(keySensor);	
			editor.remove(keyActive);
			editor.remove(keyEnabled);
		}
		
		// commit writes synchronously before returning, so a load right after sees the new values.
		editor.commit();
	}
}
