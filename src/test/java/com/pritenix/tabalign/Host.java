package com.pritenix.tabalign;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.pritenix.comm.protocol.telegram.DeviceSettings;
import com.pritenix.comm.service.SensorService;
import com.pritenix.tabalign.storage.AlignmentData;
import com.pritenix.tabalign.ui.activity.DashboardActivity;
import com.pritenix.tabalign.ui.activity.StartupActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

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

	/** A new process: the start screen's first-launch flag is set again. */
	public static void freshStart() throws Exception {
		Field firstLaunch = StartupActivity.class.getDeclaredField("firstLaunch");
		firstLaunch.setAccessible(true);
		firstLaunch.setBoolean(null, true);
	}

	/** A machine of 300 / 100 / 200 / 400 mm with the ellipse a sensor measured on it. */
	public static AlignmentData measuredMachine() {
		AlignmentData data = TabAlign.getInstance().loadOrDefault(RuntimeEnvironment.getApplication(), null);
		data.setDiameter(300);
		data.setLength(100);
		data.setOffsetX(200);
		data.setOffsetY(400);
		DeviceSettings ellipse = new DeviceSettings();
		ellipse.setFirstPosition(300000, 50000);
		ellipse.setSecondPosition(100000, 20000);
		ellipse.setAltitude(200000);
		data.setMeasurement(ellipse);
		return data;
	}

	/** Taps a button of the dashboard's result page and gives the activity it starts. */
	public static Intent tapOnResultPage(int button) {
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		((ViewPager) dashboard.findViewById(R.id.pager)).setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		dashboard.findViewById(button).performClick();
		return Shadows.shadowOf(dashboard).getNextStartedActivityForResult().intent;
	}

	/** The drawable resource an image view shows. */
	public static int imageOf(ImageView view) {
		return view.getDrawable() == null ? 0 : Shadows.shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** Runs the main looper, where the sensor's events arrive, until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		int i = 0;
		do {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		} while (!condition.getAsBoolean() && i++ < 400);
		assertTrue(what, condition.getAsBoolean());
	}
}
