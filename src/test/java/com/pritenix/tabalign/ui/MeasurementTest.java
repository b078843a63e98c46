package com.pritenix.tabalign.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.pritenix.comm.service.transport.ServiceEvent;
import com.pritenix.stub.SensorDevice;
import com.pritenix.tabalign.Host;
import com.pritenix.tabalign.R;
import com.pritenix.tabalign.TabAlign;
import com.pritenix.tabalign.storage.AlignmentData;
import com.pritenix.tabalign.storage.ConnectionSetupStore;
import com.pritenix.tabalign.ui.activity.DashboardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {

	private final SensorDevice device = new SensorDevice();
	private ServerSocket server;
	private ActivityController<DashboardActivity> dashboard;

	@Before
	public void setUp() throws Exception {
		Host.startSensorService();
		server = device.listen(9123);
		new ConnectionSetupStore(RuntimeEnvironment.getApplication()).save(new ServiceEvent("NET", "localhost", "Sensor", false, 0));
		AlignmentData data = TabAlign.getInstance().loadOrDefault(RuntimeEnvironment.getApplication(), null);
		data.setDiameter(300);
		data.setLength(100);
		data.setOffsetX(200);
		data.setOffsetY(400);
	}

	@After
	public void tearDown() throws Exception {
		dashboard.pause().stop().destroy();
		server.close();
	}

	private DashboardActivity openSensorPage() throws Exception {
		dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
		DashboardActivity activity = dashboard.get();
		activity.findViewById(R.id.navDimMeasure).performClick();
		ViewPager pager = activity.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		return activity;
	}

	@Test
	public void statusOfTheStoredSensorReachesTheSensorPage() throws Exception {
		device.offsetX = 2;
		DashboardActivity activity = openSensorPage();
		View arrow = activity.findViewById(R.id.prismLeftRight);
		Host.waitFor("left arrow", () -> arrow.getVisibility() == View.VISIBLE);
	}

	@Test
	public void wholeMeasurementEndsOnTheResultPage() throws Exception {
		device.offsetX = 0.3f;
		DashboardActivity activity = openSensorPage();
		View measureImage = activity.findViewById(R.id.measureImage);
		Host.waitFor("measure mode", () -> measureImage.isShown());
		AlignmentData data = TabAlign.getInstance().loadOrDefault(activity, null);
		assertEquals(AlignmentData.MeasureMode.eMEAS_MEASURE, data.getMode());

		ViewPager pager = activity.findViewById(R.id.pager);
		ImageView takePoint = activity.findViewById(R.id.navTakePoint);
		Host.waitFor("clear", () -> Host.imageOf(takePoint) == R.drawable.nav_measure_3);
		float[][] spots = { { 0, 0.3f, 0.1f }, { 90, 0.5f, 0.2f }, { 180, 0.1f, 0.3f } };
		int[] icons = { R.drawable.nav_measure_2, R.drawable.nav_measure_1, R.drawable.nav_measure_complete };
		for (int i = 0; i < 3; i++) {
			device.angle = spots[i][0];
			device.offsetX = spots[i][1];
			device.offsetY = spots[i][2];
			Thread.sleep(200);
			Host.waitFor("sample", () -> true);
			takePoint.performClick();
			int icon = icons[i];
			Host.waitFor("point " + i, () -> Host.imageOf(takePoint) == icon);
		}
		Host.waitFor("result page", () -> pager.getCurrentItem() == 2);
		assertTrue(data.isEntryFilled());
	}
}
