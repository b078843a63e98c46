package com.pritenix.tabalign;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.pritenix.comm.service.SensorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Robolectric creates no service on bindService; it hands over the binder registered here, that of
 * a SensorService it created.
 */
public class Host {

	public static SensorService startSensorService() {
		Application app = RuntimeEnvironment.getApplication();
		SensorService service = Robolectric.buildService(SensorService.class).create().get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SensorService.class),
				service.onBind(new Intent(app, SensorService.class)));
		return service;
	}
}
